package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javacript.workspace.JSWorkspacePlugin
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Reads a test runner's output line by line: what belongs to the test results goes into the test
 * tree, the rest to the output channel.
 */
abstract class JsTestOutputParser(val outputChannel: Channel<Blob>) {
  abstract suspend fun processLine(line: String)

  /** Called once the output has ended. */
  abstract suspend fun finish()
}

interface JsTestMessagesProcessor : RunTaskOutputProcessor {
  fun isRerun(runTask: RunTask): Boolean = false

  fun CoroutineScope.createMessageSplitter(
    testTree: TestTreeEntity,
    outputChannel: Channel<Blob>,
    isRerun: Boolean,
    workingDir: FileAddress,
    os: Os?,
  ): JsTestOutputParser = JestOutputParser(testTree, outputChannel, coroutineContext, isRerun, workingDir, os)

  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    val testTree = change { new(TestTreeEntity::class) { runNode = previousOutput.runNodeEntity } }
    TODO()
  }
}
