/*
 * Runs the npm task against throwaway projects whose hello script prints npm_lifecycle_event and
 * npm_config_user_agent, so the output names both the script and the package manager that ran it.
 * The tests check that the folder of packageFile is used and that debug mode yields sessions. They
 * also check that a lock file or a packageManager field picks yarn or pnpm from node_modules, and
 * that a manager that cannot be found fails the run.
 */
package example

import fleet.common.run.api.RunNodeStatus
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class NpmRunTest {
  /** yarn 1.22.22 and pnpm 10.34.10, installed by scripts/test.sh. */
  private val installed = File("src/test/fixtures/pm/node_modules").absoluteFile.toPath()

  /** A fresh project whose script `hello` prints its name and the package manager that runs it. */
  private fun project(vararg lines: String, lock: String? = null, withManagers: Boolean = false): File {
    val dir = Files.createTempDirectory("npm-run").toFile()
    // Package managers set both variables for scripts, so the output reads "hello" followed by a
    // user agent such as npm/….
    val hello = """"hello": "node -e \"console.log(process.env.npm_lifecycle_event, process.env.npm_config_user_agent)\"""""
    // Extra lines go before the scripts line, so each must end with a comma; project() with no
    // lines writes "{", the scripts line and "}" on three lines.
    dir.resolve("package.json").writeText((listOf("{") + lines + "  \"scripts\": {$hello}" + "}").joinToString("\n"))
    lock?.let { dir.resolve(it).createNewFile() }
    // Linking node_modules to the fixture install is what lets yarn and pnpm be found inside the
    // project.
    if (withManagers) Files.createSymbolicLink(dir.toPath().resolve("node_modules"), installed)
    return dir
  }

  private fun run(dir: File, task: String = """{"command": "run hello", "packageFile": "package.json"}""", debug: Boolean = false) =
    runBlocking { Editor.run("npm", Json.parseToJsonElement(task), dir, debug) }

  @Test
  fun `npm runs the script of the package folder`() {
    val dir = project()
    // The scripted package.json moves to packages/a and an empty one takes its place at the root,
    // so "hello" can only print if the run uses packageFile's folder.
    dir.resolve("packages/a").mkdirs()
    dir.resolve("package.json").renameTo(dir.resolve("packages/a/package.json"))
    dir.resolve("package.json").writeText("{}")
    // Here command and scripts are separate fields, and the test expects the script's line to come
    // first in the output.
    val task = """{"command": "run", "scripts": "hello", "commandArguments": ["--silent"], "packageFile": "packages/a/package.json"}"""
    val report = run(dir, task)
    assertTrue(report.text.startsWith("hello npm/"), report.text)
    assertEquals(RunNodeStatus.FINISHED, report.runNode.status)
    // In debug mode npm and the script's node each get a debug session.
    val debugged = run(dir, task, debug = true)
    assertTrue(debugged.text.contains("hello npm/"), debugged.text)
    // The first session belongs to npm itself and the second to the script's node, titled "npm
    // (:port)".
    assertEquals("npm", debugged.sessions.first().runNode.title)
    assertTrue(debugged.sessions[1].runNode.title.startsWith("npm (:"), debugged.text)
    // From a workspace folder that is no project itself, npm comes from the project roots inside it.
    val workspace = Files.createTempDirectory("workspace").toFile()
    // workspace has no package.json of its own; its only project is the web subfolder.
    project().renameTo(workspace.resolve("web"))
    val fromWorkspace = run(workspace, """{"command": "run hello", "packageFile": "web/package.json"}""")
    assertTrue(fromWorkspace.text.contains("hello npm/"), fromWorkspace.text)
  }

  @Test
  fun `lock files pick yarn or pnpm from node_modules`() {
    // yarn.lock picks yarn and pnpm-lock.yaml picks pnpm, and the version in the output comes from
    // the linked install.
    assertTrue(run(project(lock = "yarn.lock", withManagers = true)).text.contains("hello yarn/1.22.22"))
    assertTrue(run(project(lock = "pnpm-lock.yaml", withManagers = true)).text.contains("hello pnpm/10.34.10"))
  }

  @Test
  fun `a packageManager line of package json picks yarn or pnpm`() {
    for ((manager, version) in listOf("yarn" to "1.22.22", "pnpm" to "10.34.10")) {
      val dir = project("  \"name\": \"demo\",", "  \"packageManager\": \"$manager@$version\",", withManagers = true)
      assertTrue(run(dir).text.contains("hello $manager/$version"), manager)
    }
  }

  @Test
  fun `a package manager found nowhere gives a failed panel`() {
    // Each lock file names a manager, but withManagers is false, so there is no node_modules to
    // find it in and the run must fail with the manager's name.
    for ((lock, name) in listOf("yarn.lock" to "Yarn", "pnpm-lock.yaml" to "pnpm")) {
      val report = run(project(lock = lock))
      assertTrue(report.text.startsWith("Cannot find $name executable."), report.text)
      assertEquals(RunNodeStatus.FAILED, report.runNode.status)
    }
  }
}
