package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.test.TestTreeEntity
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.CoroutineContext

class JestOutputParser(
  private val testTree: TestTreeEntity,
  outputChannel: Channel<Blob>,
  private val coroutineContext: CoroutineContext,
  private val isRerun: Boolean,
  private val workingDir: FileAddress,
  private val os: Os?,
  private val vitest: Boolean = false,
) : JsTestOutputParser(outputChannel) {
  override suspend fun processLine(line: String) = TODO()
  override suspend fun finish() = TODO()
}
