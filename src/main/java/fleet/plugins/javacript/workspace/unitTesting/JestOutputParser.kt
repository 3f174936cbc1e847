/*
 * Turns a Jest or Vitest JSON result into test tree entries. The base parser hands each complete
 * JSON object to processResult. It walks every test file and its assertion results, calling
 * addTest once per test, or once for a file that loaded no tests. An object without testResults is
 * refused, so the base parser passes it on as plain output.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.test.TestStatus
import fleet.common.run.api.test.TestTreeEntity
import fleet.javascript.protocol.JestTask
import fleet.javascript.protocol.VitestTask
import fleet.plugins.javascript.common.JsTestEventPayload
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.CoroutineContext

/** Jest's `--json` result; Vitest's `--reporter=json` has the same shape. */
class JestOutputParser(
  testTree: TestTreeEntity,
  outputChannel: Channel<Blob>,
  coroutineContext: CoroutineContext,
  isRerun: Boolean,
  workingDir: FileAddress,
  os: Os?,
  vitest: Boolean = false,
) : JsTestOutputParser(outputChannel, testTree, isRerun, workingDir, if (vitest) VitestTask.TYPE else JestTask.TYPE) {
  override suspend fun processResult(result: JsonObject): Boolean {
    val files = result["testResults"]?.jsonArray ?: return false
    for (file in files.map { it.jsonObject }) {
      val fileName = file["name"]!!.jsonPrimitive.content
      val tests = file["assertionResults"]?.jsonArray.orEmpty().map { it.jsonObject }
      // A file that did not load has no tests, only its message.
      if (tests.isEmpty()) {
        // The empty test name makes this payload the file's own node, and a blank message is
        // dropped.
        addTest(JsTestEventPayload(fileName, ""), file.status(), file["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() })
      }
      for (test in tests) {
        // The ancestorTitles become the suite path, so the test lands under its describe blocks in
        // that order.
        val payload = JsTestEventPayload(fileName, test["title"]!!.jsonPrimitive.content, test["ancestorTitles"]!!.jsonArray.map { it.jsonPrimitive.content })
        // Several failure messages are joined with newlines, and an empty list gives no message
        // rather than an empty one.
        addTest(payload, test.status(), test["failureMessages"]?.jsonArray?.joinToString("\n") { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() })
      }
    }
    return true
  }

  // "pending", "skipped", "todo" and "disabled" tests were not run.
  private fun JsonObject.status() = when (get("status")?.jsonPrimitive?.content) {
    "passed" -> TestStatus.PASSED
    "failed" -> TestStatus.FAILED
    else -> TestStatus.SKIPPED
  }
}
