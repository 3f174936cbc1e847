/*
 * Runs Jest, Vitest and Mocha tasks over a fixture project and compares the tree the run prints
 * after "test tree:" with expected text. Each expected line gives a node's name, status and id,
 * and the id is the test file's path followed by the node's full test name, the same identifier
 * the replacers build. The tests also cover running chosen tests as a rerun, where a matched node
 * entity is reused, and the failed panel when the runner package is absent.
 */
package example

import com.jetbrains.rhizomedb.db
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestNodeEntity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** Jest, Vitest and Mocha runs of the fixture project (src/test/fixtures/unit) into test trees. */
class TestRunnersTest {
  /**
   * The path is made canonical so the ids built from it below match those in the printed tree.
   */
  private val dir = File("src/test/fixtures/unit").canonicalFile
  private val sum = "$dir/sum.test.js"
  private val spec = "$dir/test/sum.spec.js"

  private fun run(type: String, task: String, dir: File = this.dir) = runBlocking { Editor.run(type, Json.parseToJsonElement(task), dir) }

  /**
   * This keeps everything after the "test tree:" header and drops trailing whitespace; the text
   * before the header is the runner's own output.
   */
  private fun tree(report: RunReport) = report.text.substringAfter("test tree:\n").trimEnd()

  /**
   * Finds the single test node of the given run with this name, and fails if that run has two
   * nodes with the name.
   */
  private fun node(runNode: RunNodeEntity, name: String) = db.all(TestNodeEntity::class).single { it.tree?.runNode == runNode && it.name == name }

  /**
   * Only the failure message under "subtracts" differs between Jest and Vitest. Suite and test
   * names join with a space and are appended to the file path with no separator, so "adds (a+b)"
   * in "math" gets the id <sum>math adds (a+b).
   */
  private fun sumTree(message: String) = """
    |  sum.test.js [FAILED] id=$sum
    |    math [FAILED] id=${sum}math
    |      adds (a+b) [PASSED] id=${sum}math adds (a+b)
    |      subtracts [FAILED] id=${sum}math subtracts
    |        $message
    |      divides [SKIPPED] id=${sum}math divides
    |    outside [PASSED] id=${sum}outside
  """.trimMargin()

  @Test
  fun `jest prints its own output and a test tree`() {
    val report = run("jest", """{"file": "sum.test.js"}""")
    // Jest's own summary line must still reach the report alongside the tree.
    assertTrue("Tests:       1 failed, 1 skipped, 2 passed, 4 total" in report.text, report.text)
    assertEquals(sumTree("Error: expect(received).toBe(expected) // Object.is equality"), tree(report))
  }

  @Test
  fun `vitest gives the same tree`() {
    assertEquals(sumTree("AssertionError: expected 3 to be 2 // Object.is equality"), tree(run("vitest", """{"file": "sum.test.js"}""")))
  }

  @Test
  fun `test names run one test alone, and a rerun keeps the nodes that the replacer matches`() {
    val adds = node(run("jest", """{"file": "sum.test.js"}""").runNode, "adds (a+b)")
    // testNames gives the suite and then the test, so only "adds (a+b)" runs, and isRerun lets the
    // replacer match the new nodes to those of the earlier run.
    val rerun = run("jest", """{"file": "sum.test.js", "testNames": ["math", "adds (a+b)"], "isRerun": true}""")
    // Tests that were not selected show as SKIPPED, and DOT_MATCHES_ALL lets .* span lines.
    assertTrue(Regex("adds \\(a\\+b\\) \\[PASSED].*subtracts \\[SKIPPED].*outside \\[SKIPPED]", RegexOption.DOT_MATCHES_ALL) in tree(rerun), rerun.text)
    // assertSame requires the rerun to reuse the very entity from the first run, not an equal copy
    // of it.
    assertSame(adds, node(rerun.runNode, "adds (a+b)"))
  }

  @Test
  fun `a project without the test runner gets a failed panel`() {
    // The project has only an empty package.json, so no runner package is installed.
    val empty = Files.createTempDirectory("no-runner").toFile().apply { resolve("package.json").writeText("{}") }
    for (runner in listOf("Jest", "Vitest", "Mocha")) {
      // The task type is the lower-case runner name, while the expected message uses the
      // capitalized one.
      val report = run(runner.lowercase(), """{"file": "a.test.js"}""", empty)
      assertTrue("$runner package not found" in report.text, report.text)
      assertEquals(RunNodeStatus.FAILED, report.runNode.status)
    }
  }

  @Test
  fun `mocha tests get their nested suites from the test file`() {
    // Suites nest two deep and "adds" appears in both outer and inner, but the ids stay distinct
    // because each carries the full name.
    assertEquals("""
      |  test/sum.spec.js [FAILED] id=$spec
      |    outer [FAILED] id=${spec}outer
      |      adds [PASSED] id=${spec}outer adds
      |      inner [FAILED] id=${spec}outer inner
      |        adds [PASSED] id=${spec}outer inner adds
      |        fails [FAILED] id=${spec}outer inner fails
      |          3 == 2
      |        waits [SKIPPED] id=${spec}outer inner waits
    """.trimMargin(), tree(run("mocha", """{"file": "test/sum.spec.js"}""")))
  }

  @Test
  fun `a mocha test whose short name first occurs outside its suites`() {
    // "adds" first stands in "outer"; only its place in "inner" rebuilds "outer inner adds".
    assertEquals("""
      |  test/sum.spec.js [PASSED] id=$spec
      |    outer [PASSED] id=${spec}outer
      |      inner [PASSED] id=${spec}outer inner
      |        adds [PASSED] id=${spec}outer inner adds
    """.trimMargin(), tree(run("mocha", """{"file": "test/sum.spec.js", "testNames": ["outer", "inner", "adds"]}""")))
  }
}
