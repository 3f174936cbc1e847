/*
 * The Mocha variant of the JS test message processor. Output is split by a MochaOutputParser, and
 * the rerun flag is read from the run task's payload.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.test.TestTreeEntity
import fleet.javascript.protocol.MochaTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.decodeFromJsonElement

interface MochaMessagesProcessor : JsTestMessagesProcessor {
  override fun CoroutineScope.createMessageSplitter(
    testTree: TestTreeEntity,
    outputChannel: Channel<Blob>,
    isRerun: Boolean,
    workingDir: FileAddress,
    os: Os?
  ): MochaOutputParser = MochaOutputParser(testTree, outputChannel, coroutineContext, isRerun, workingDir, os)


  override fun isRerun(runTask: RunTask): Boolean {
    // Unknown JSON keys are ignored, so a task payload with fields MochaTask lacks still decodes.
    return jsonIgnoreUnknownKeys.value.decodeFromJsonElement<MochaTask>(runTask.task).isRerun
  }
}
