/*
 * Jest-specific output processing for run tasks. It reads the rerun flag from the task's JSON
 * payload and builds the parser that turns Jest output into test tree updates.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.test.TestTreeEntity
import fleet.javascript.protocol.JestTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.decodeFromJsonElement

interface JestMessagesProcessor : JsTestMessagesProcessor {
  override fun isRerun(runTask: RunTask): Boolean {
    // The task payload is decoded as a JestTask with a decoder that skips unknown keys. A payload
    // that lacks a required field makes the decode throw.
    return jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JestTask>(runTask.task).isRerun
  }

  override fun CoroutineScope.createMessageSplitter(
    testTree: TestTreeEntity,
    outputChannel: Channel<Blob>,
    isRerun: Boolean,
    workingDir: FileAddress,
    os: Os?,
  ): JestOutputParser {
    // The parser gets the receiver scope's coroutineContext, so it is bound to the caller's scope.
    return JestOutputParser(testTree, outputChannel, coroutineContext, isRerun, workingDir, os)
  }
}
