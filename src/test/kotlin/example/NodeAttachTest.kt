/*
 * Attaches the nodejs-attach task to live processes by pid and checks the printed output, the
 * debug sessions and the run nodes. The first test attaches twice to one node process that has
 * spawned its own inspecting child. The first attach ends when the test ends its debug session,
 * and the second ends when the processes are killed. The second test attaches to a plain sleep
 * process and expects the failed panel.
 */
package example

import com.jetbrains.rhizomedb.db
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class NodeAttachTest {
  private val dir = Files.createTempDirectory("attach").toFile()

  /**
   * StringBuffer synchronizes its methods, so the output callback and awaitPrinted can use it from
   * different threads.
   */
  private val printed = StringBuffer()

  private suspend fun attach(pid: Long) = Editor.run("nodejs-attach", Json.parseToJsonElement("""{"pid": $pid}"""), dir) { printed.append(it) }

  /**
   * This polls every 100 ms and throws a timeout after 30 seconds if the text never shows up.
   */
  private suspend fun awaitPrinted(text: String) = withTimeout(30_000) { while (text !in printed) delay(100) }

  @Test
  fun `attaching to node, with its child, ends by the user or by the process`() = runBlocking {
    // No inspector open: the attach opens it; the child opens its own.
    val child = "require('child_process').spawn(process.execPath, ['--inspect=0', '-e', 'setInterval(() => {}, 1000)'])"
    val node = ProcessBuilder("node", "-e", "$child; setInterval(() => {}, 1000)").start()
    val pid = node.pid()
    try {
      val first = async { attach(pid) }
      awaitPrinted("debug session on \"nodejs-attach (:")
      // The matching session has this pid and the plain "nodejs-attach" title, which excludes the
      // child's session titled "nodejs-attach (:port)".
      Editor.endSession(db.all(DebugSessionEntity::class).single { it.parameters.jsonObject["pid"].toString() == "$pid" && it.runNode.title == "nodejs-attach" })
      val ended = first.await()
      assertTrue("Connected to node #$pid, port " in ended.text && "Disconnected from node #$pid" in ended.text, ended.text)
      // Once the user ends the attach, its run node and every child run node titled "nodejs-attach
      // (:" must be gone.
      assertFalse(db.all(RunNodeEntity::class).any { it == ended.runNode || it.title.startsWith("nodejs-attach (:") })

      // The output is cleared so the second wait cannot match text left over from the first
      // attach.
      printed.setLength(0)
      val second = async { attach(pid) }
      awaitPrinted("Connected to node #$pid")
      // Both child and parent are killed, and this time the report must say terminated and must
      // not say Disconnected.
      node.descendants().forEach { it.destroy() }
      node.destroy()
      val stopped = second.await()
      assertTrue("node #$pid terminated" in stopped.text && "Disconnected" !in stopped.text, stopped.text)
      assertEquals(RunNodeStatus.STOPPED, stopped.runNode.status)
    }
    finally {
      // This runs even after a failed assertion, so neither process outlives the test.
      node.descendants().forEach { it.destroy() }
      node.destroy()
    }
  }

  @Test
  fun `a process with no inspector and no node gets the failed panel`() = runBlocking {
    val sleep = ProcessBuilder("sleep", "300").start()
    try {
      val report = attach(sleep.pid())
      assertTrue(report.text.startsWith("Failed to attach to node #${sleep.pid()}. No open ports to connect to."), report.text)
      assertEquals(RunNodeStatus.FAILED, report.runNode.status)
    }
    finally {
      sleep.destroy()
    }
  }
}
