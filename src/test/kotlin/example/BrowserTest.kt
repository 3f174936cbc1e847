/*
 * Runs the "browser" task through Editor.run against a small local HTML page, then checks the
 * report text, the run node status and any debug sessions. Before each test the set of chrome-
 * profile folders in the user's .fleet directory is recorded, and at the end the test waits for
 * that set to come back, so a run that leaves a profile folder behind fails. The tests cover a
 * fixed executable path, a browser kind looked up on PATH in debug mode, and the two failure
 * messages.
 */
package example

import fleet.common.run.api.RunNodeStatus
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class BrowserTest {
  private val dir = Files.createTempDirectory("browser").toFile()
  /**
   * The script appends "js ran" to the body, so finding that text in the dumped DOM shows that the
   * page's JavaScript ran and was not only parsed.
   */
  private val page = File(dir, "page.html").apply { writeText("<p>Hi</p><script>document.body.append('js ran')</script>") }.toURI()
  private val profiles = File(System.getProperty("user.home"), ".fleet")

  private fun profileDirs() = profiles.list().orEmpty().filter { it.startsWith("chrome-") }.toSet()

  /**
   * The task JSON is formed by splicing task after the url field, so task must be one or more
   * "key": value pairs with no trailing comma; "browserKind": "chrome" gives {"url":
   * "file:…/page.html", "browserKind": "chrome"}.
   */
  private fun run(task: String, debug: Boolean = false, env: Map<String, String> = emptyMap()) =
    runBlocking { Editor.run("browser", Json.parseToJsonElement("""{"url": "$page", $task}"""), dir, debug, env) }

  /** The profile folders that the runs made are deleted once their browsers end, soon after the runs. */
  private fun assertProfilesGone(before: Set<String>) {
    // This polls up to 50 times, 100 ms apart, which gives cleanup about five seconds before the
    // final assertion reports what differs.
    repeat(50) { if (profileDirs() == before) return; Thread.sleep(100) }
    assertEquals(before, profileDirs())
  }

  @Test
  fun `chromium at a custom path prints the page's DOM`() {
    val before = profileDirs()
    // These flags run the browser headless and quiet, and --dump-dom makes it print the serialized
    // DOM, which the test expects to find in the report text.
    val options = "--headless --no-sandbox --disable-gpu --disable-quic --no-first-run --disable-background-networking " +
                  "--disable-component-update --disable-sync --dump-dom"
    val report = run(""""browserExecutablePath": "/usr/bin/chromium", "commandLineOptions": ${Json.encodeToString(options.split(" "))}""")
    assertTrue("<p>Hi</p>" in report.text && "js ran" in report.text, report.text)
    assertEquals(RunNodeStatus.FINISHED, report.runNode.status)
    assertProfilesGone(before)
  }

  @Test
  fun `the browser kind found on PATH gets a debug session on the page`() {
    val bin = File(dir, "bin").apply { mkdir() }
    File(bin, "google-chrome").apply {
      // The fake google-chrome echoes its arguments, prints a DevTools line with port 9333 and
      // then sleeps, so the session port can only come from that output and not from
      // --remote-debugging-port=0.
      writeText("#!/bin/sh\necho \"args: $*\"\necho 'DevTools listening on ws://127.0.0.1:9333/devtools/browser/b1'\nexec sleep 30\n")
      setExecutable(true)
    }
    val before = profileDirs()
    // Putting the temporary bin folder first on PATH makes the chrome kind resolve to the fake
    // script.
    val report = run(""""browserKind": "chrome"""", debug = true, env = mapOf("PATH" to "$bin:${System.getenv("PATH")}"))
    val args = report.text.lines().first { it.startsWith("args: ") }.split(" ")
    assertTrue(page.toString() in args && "--remote-debugging-port=0" in args, "$args")
    // The --user-data-dir folder must sit directly inside the profiles directory, where
    // assertProfilesGone watches for it to vanish.
    assertEquals(profiles, File(args.single { it.startsWith("--user-data-dir=") }.substringAfter("=")).parentFile)
    val session = report.sessions.single().parameters.jsonObject
    assertEquals(listOf(9333, page.toString()), listOf(session["port"]!!.jsonPrimitive.content.toInt(), session["url"]!!.jsonPrimitive.content))
    assertProfilesGone(before)
  }

  @Test
  fun `an unknown browser and a browser not on PATH fail`() {
    val before = profileDirs()
    val opera = run(""""browserKind": "opera"""")
    assertTrue(opera.text.startsWith("Browser Opera not supported."), opera.text)
    // With only the temporary folder on PATH, no edge executable can be found.
    val edge = run(""""browserKind": "edge"""", env = mapOf("PATH" to dir.path))
    assertTrue(edge.text.startsWith("Browser executable not found."), edge.text)
    assertEquals(listOf(RunNodeStatus.FAILED, RunNodeStatus.FAILED), listOf(opera.runNode.status, edge.runNode.status))
    assertProfilesGone(before)
  }
}
