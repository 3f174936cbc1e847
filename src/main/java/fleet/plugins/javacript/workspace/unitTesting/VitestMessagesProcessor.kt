/*
 * Supplies the Vitest side of JsTestMessagesProcessor. Rerun status comes from the run task's
 * VitestTask configuration. Test output is split by a JestOutputParser that runs in the caller's
 * coroutine scope.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.configuration
import fleet.common.run.api.test.TestTreeEntity
import fleet.javascript.protocol.VitestTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

interface VitestMessagesProcessor : JsTestMessagesProcessor {

  override fun isRerun(runTask: RunTask): Boolean {
    return runTask.configuration<VitestTask>().isRerun
  }

  override fun CoroutineScope.createMessageSplitter(
    testTree: TestTreeEntity,
    outputChannel: Channel<Blob>,
    isRerun: Boolean,
    workingDir: FileAddress,
    os: Os?,
  ): JestOutputParser {
    // The parser gets this scope's coroutineContext, so its work lives in the scope the caller
    // invokes this extension on. The other arguments, including the trailing true, are passed
    // through unchanged.
    return JestOutputParser(testTree, outputChannel, coroutineContext, isRerun, workingDir, os, true)
  }
}
