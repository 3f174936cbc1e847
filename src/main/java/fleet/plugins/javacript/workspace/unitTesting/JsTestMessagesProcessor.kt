package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.db
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestStatus
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javacript.workspace.JSWorkspacePlugin
import fleet.plugins.javascript.common.JsTestEventPayload
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer
import fleet.workspace.run.api.test.TestNodeReplacerEntity
import fleet.workspace.run.api.withStdoutLineProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.nio.file.Path

/**
 * Reads a test runner's output line by line: its JSON result, which starts at the start of a line,
 * goes into the test tree, the rest to the output channel.
 */
abstract class JsTestOutputParser(
  val outputChannel: Channel<Blob>,
  private val testTree: TestTreeEntity,
  private val isRerun: Boolean,
  private val workingDir: FileAddress,
  private val type: TaskType,
) {
  private val json = StringBuilder()
  private var depth = 0
  private var inString = false
  private var escaped = false
  private val nodes = HashMap<List<String>, TestNodeEntity>()
  private val replacer by lazy {
    db.all(TestNodeReplacerEntity::class).firstOrNull { it.type == type }?.provider?.invoke() as? IdentifierBasedTestNodeReplacer
  }

  // The latest node of an earlier run for each id that the replacer of this type gives.
  private val previousNodes by lazy {
    db.all(TestNodeEntity::class).filter { isRerun && it.tree != testTree }
      .mapNotNull { node -> replacer?.getRunIndependentIdentifier(node)?.let { it to node } }.toMap()
  }

  /** Takes the tests from the runner's result; false when [result] is not one. */
  protected abstract suspend fun processResult(result: JsonObject): Boolean

  suspend fun processLine(line: String) {
    if (json.isEmpty() && !line.startsWith("{")) return outputChannel.send(Blob(line.encodeToByteArray()))
    json.append(line)
    // Braces inside JSON strings do not count.
    for (c in line) when {
      escaped -> escaped = false
      inString -> if (c == '\\') escaped = true else if (c == '"') inString = false
      c == '"' -> inString = true
      c == '{' -> depth++
      c == '}' -> depth--
    }
    if (depth > 0) return
    val text = json.toString()
    json.clear()
    depth = 0
    inString = false
    val result = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    if (result == null || !processResult(result)) outputChannel.send(Blob(text.encodeToByteArray()))
  }

  /** Called once the output has ended: what never became a whole JSON object is passed on. */
  suspend fun finish() {
    if (json.isNotEmpty()) outputChannel.send(Blob(json.toString().encodeToByteArray()))
  }

  /**
   * Puts a test into the tree under its file and its suites; a suite's status is the worst of its
   * tests'. A payload with an empty name stands for the file itself.
   */
  protected suspend fun addTest(payload: JsTestEventPayload, status: TestStatus, message: String?) = change {
    val fileLabel = Path.of(workingDir.path.joinToString()).relativize(Path.of(payload.fileName)).toString()
    val file = node(null, fileLabel, JsTestEventPayload(payload.fileName, ""))
    val suites = payload.parents.indices.runningFold(file) { parent, i ->
      node(parent, payload.parents[i], JsTestEventPayload(payload.fileName, payload.parents[i], payload.parents.take(i)))
    }
    val test = node(suites.last(), payload.name, payload)
    test.message = message
    (suites + test).distinct().forEach {
      it.status = when {
        it.status == TestStatus.RUNNING -> status
        TestStatus.FAILED in listOf(it.status, status) -> TestStatus.FAILED
        TestStatus.PASSED in listOf(it.status, status) -> TestStatus.PASSED
        else -> TestStatus.SKIPPED
      }
    }
  }

  // In a rerun the earlier node with the same id is moved into this tree instead of a new one.
  private fun ChangeScope.node(parent: TestNodeEntity?, label: String, payload: JsTestEventPayload): TestNodeEntity =
    nodes.getOrPut(listOf(payload.fileName) + payload.parents + payload.name) {
      val node = new(TestNodeEntity::class) {
        tree = testTree
        this.parent = parent
        name = label
        metadata[JsTestEventPayload.KEY] = payload
      }
      val previous = previousNodes[replacer?.getRunIndependentIdentifier(node)] ?: return@getOrPut node
      delete(node)
      previous.apply {
        tree = testTree
        this.parent = parent
        status = TestStatus.RUNNING
        message = null
      }
    }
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
    val scope = JSWorkspacePlugin.findPluginScope()
    val output = Channel<Blob>(Channel.UNLIMITED)
    val parser = scope.createMessageSplitter(testTree, output, isRerun(runTask), runTask.workingDir, Host.lookup(runTask.workingDir.hostId)?.os)
    val process = previousOutput.withStdoutLineProcessor(scope) { line, _ -> parser.processLine(line) }.execApiProcess
    scope.launch {
      // The line processor's own channel stays empty; it closes after the last line.
      process.stdout.consumeEach {}
      parser.finish()
      output.close()
    }
    return OutputProcessingResult(RunOutput(previousOutput.runNodeEntity, ExecApiProcess(output, process.stderr, process.pid, process.termination) { process.destroy() }))
  }
}
