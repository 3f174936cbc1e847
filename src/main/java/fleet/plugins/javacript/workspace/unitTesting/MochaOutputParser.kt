/*
 * Turns a Mocha JSON report into test tree entries. Each test's status comes from the pending list
 * and the err object. Its suite path is rebuilt by reading the test's source file and searching
 * backwards from the title for enclosing describe blocks whose names, joined with the title, give
 * the reported full title. If no such chain is found, the test gets no parents.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.exists
import fleet.api.readFile
import fleet.common.fs.fsService
import fleet.common.run.api.test.TestStatus
import fleet.common.run.api.test.TestTreeEntity
import fleet.javascript.protocol.MochaTask
import fleet.plugins.javascript.common.JsTestEventPayload
import fleet.plugins.javascript.common.unquoteAndUnescapeString
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.CoroutineContext

// Scans the test source for enclosing describe(...) blocks whose names, joined with the short name, give the full name.
private suspend fun findParentTestSuites(
  filePath: String,
  fullTestName: String,
  shortTestName: String,
  workingDir: FileAddress,
  os: Os?
): List<String> {
  val fsApi = fsService(workingDir) ?: return emptyList()
  // The path is resolved on the working directory's host, using the given OS path rules, or the
  // local ones when none is given.
  val fileAddress = FileAddress(workingDir.hostId, ProtocolPath.of(filePath, os ?: Os.local()))
  if (!fsApi.exists(fileAddress.path)) return emptyList()
  (fsApi.readFile(fileAddress.path) as? RpcResult.Success)
    ?.value?.decodeToString()?.let { s ->
      var index = s.indexOf(shortTestName)
      // Each occurrence of the short name is tried in turn until one yields a chain that matches.
      while (index >= 0) {
        // Walks outward from the nearest '{' before the name: the closest describe before it and
        // its first quoted string give a candidate, and the search then restarts from the '{'
        // before that describe.
        var lastBracket = s.lastIndexOf('{', index)
        val foundParents = mutableListOf<String>()
        while (lastBracket >= 0) {
          val testDef = s.lastIndexOf("describe", lastBracket)
          if (testDef < 0) break
          val firstParentMark = s.indexOfAny(charArrayOf('\'', '"'), testDef)
          if (firstParentMark < 0) break
          val lastParentMark = s.indexOf(s[firstParentMark], firstParentMark + 1)
          if (lastParentMark < 0) break
          val maybeParent = s.substring(firstParentMark, lastParentMark + 1).unquoteAndUnescapeString()
          // Quoted strings that are not in the full title are dropped, but the walk still
          // continues outward.
          if (fullTestName.contains(maybeParent)) {
            foundParents.add(maybeParent)
          }
          lastBracket = s.lastIndexOf('{', testDef)
        }
        // Suites are collected innermost first. For describe('A') { describe('B') { it('c' the
        // list is [B, A]; reversed and joined with "c" this gives "A B c", which must equal the
        // full title.
        if ((foundParents.reversed() + shortTestName).joinToString(" ") == fullTestName) {
          return foundParents.reversed()
        }
        index = s.indexOf(shortTestName, index + 1)
      }
    }
  return emptyList()
}

/** A JSON reporter's result: each test's suites are found in its file. */
class MochaOutputParser(
  testTree: TestTreeEntity,
  outputChannel: Channel<Blob>,
  coroutineContext: CoroutineContext,
  isRerun: Boolean,
  private val workingDir: FileAddress,
  private val os: Os?,
) : JsTestOutputParser(outputChannel, testTree, isRerun, workingDir, MochaTask.TYPE) {
  override suspend fun processResult(result: JsonObject): Boolean {
    // A report without a tests array yields false. A missing pending array counts as no skipped
    // tests.
    val tests = result["tests"]?.jsonArray ?: return false
    val pending = result["pending"]?.jsonArray.orEmpty()
    for (test in tests.map { it.jsonObject }) {
      val file = test["file"]!!.jsonPrimitive.content
      val name = test["title"]!!.jsonPrimitive.content
      val parents = findParentTestSuites(file, test["fullTitle"]!!.jsonPrimitive.content, name, workingDir, os)
      val error = test["err"]?.jsonObject.orEmpty()
      val status = when {
        // Pending takes precedence over an error. Otherwise a non-empty err object means the test
        // failed.
        test in pending -> TestStatus.SKIPPED
        error.isNotEmpty() -> TestStatus.FAILED
        else -> TestStatus.PASSED
      }
      addTest(JsTestEventPayload(file, name, parents), status, error["message"]?.jsonPrimitive?.content)
    }
    return true
  }
}
