/*
 * Runs the nodejs task on small temporary projects and checks the output, the exit status and the
 * debug sessions. project writes an empty package.json beside app.js, and the test treats such a
 * folder as a JavaScript project that has a Node.js toolchain. The first test checks how options
 * are passed, that node's folder comes first on PATH, an explicit node folder, and a failure in a
 * folder that is not a project. The second test checks that a debug run yields a main session plus
 * a separate one for a spawned node child.
 */
package example

import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeDebuggerOptions
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class NodeRunTest {
  /**
   * node is located with which and canonicalized, so a symlink cannot make the expected PATH entry
   * differ from node's real folder.
   */
  private val node = File(ProcessBuilder("which", "node").start().inputStream.bufferedReader().readText().trim()).canonicalFile

  private fun project(dir: File, script: String) = dir.apply {
    resolve("package.json").writeText("{}")
    resolve("app.js").writeText(script)
  }

  private fun run(dir: File, task: String, debug: Boolean = false) = runBlocking { Editor.run("nodejs", Json.parseToJsonElement(task), dir, debug) }

  @Test
  fun `a Node js file runs with its options, node's folder first on PATH`(@TempDir dir: File, @TempDir plain: File) {
    // The script prints three parts joined by " | ": the arguments after the script name, the
    // first PATH entry, and node's own options.
    project(dir, """console.log(process.argv.slice(2).join(" ") + " | " + process.env.PATH.split(":")[0] + " | " + process.execArgv)""")
    // For example, appOptions one and two with nodeOptions --no-warnings give "one two | <node
    // folder> | --no-warnings".
    val expected = "one two | ${node.parent} | --no-warnings"
    val report = run(dir, """{"file": "app.js", "appOptions": ["one", "two"], "nodeOptions": ["--no-warnings"]}""")
    assertTrue(report.text.contains(expected), report.text)
    assertTrue(report.text.contains("""run node "nodejs": FINISHED (exit code 0)"""), report.text)
    // Naming node's folder as nodeExecutablePath must print the same line.
    assertTrue(run(dir, """{"file": "app.js", "appOptions": ["one", "two"], "nodeOptions": ["--no-warnings"], "nodeExecutablePath": "${node.parent}"}""").text.contains(expected))
    // A folder that is no JavaScript project has no Node.js toolchain.
    plain.resolve("app.js").writeText("")
    // plain holds app.js but no package.json.
    val failed = run(plain, """{"file": "app.js"}""").text
    assertTrue(failed.startsWith("Node executable not found.") && failed.contains("FAILED"), failed)
  }

  @Test
  fun `a debug run becomes a debug session, with its own for a node child process`(@TempDir dir: File) {
    project(dir, """
      const r = require("child_process").spawnSync(process.execPath, ["-e", "console.log('child ran')"], { encoding: "utf8" });
      console.log("parent heard: " + r.stdout.trim());
    """.trimIndent())
    val report = run(dir, """{"file": "app.js"}""", debug = true)
    assertTrue(report.text.contains("parent heard: child ran"), report.text)
    // The inspector's banner lines must be kept out of the report text.
    assertFalse(report.text.contains("For help, see") || report.text.contains("Debugger attached"), report.text)
    val (main, child) = report.sessions
    val options = Json.decodeFromJsonElement<NodeDebuggerOptions>(main.parameters)
    assertEquals("127.0.0.1", options.host)
    // A session id of 36 characters made of hex digits and dashes, the length of a standard UUID
    // string.
    assertTrue(options.sessionId.matches(Regex("[0-9a-f-]{36}")), options.sessionId)
    val childPort = Json.decodeFromJsonElement<NodeDebuggerChildProcess>(child.parameters).port
    // The child's run node is titled with the task name followed by its inspector port.
    assertEquals("nodejs (:$childPort)", child.runNode.title)
    // Ending the main session stopped the process and deleted the child's run node.
    assertTrue(report.text.contains("(exit code 143)"), report.text)
    // Exit code 143 is 128 plus SIGTERM's 15, so the process was ended by a signal and did not
    // exit by itself.
    assertFalse(child.runNode.exists())
  }
}
