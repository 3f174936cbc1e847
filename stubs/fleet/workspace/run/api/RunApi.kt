// Stand-in for the editor's run service (fleet.workspace.run.api): launchers, output processors and real processes behind run nodes.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class RunOutput(node: RunNodeEntity, process: ExecApiProcess) {
  val runNodeEntity: RunNodeEntity = node
  val execApiProcess: ExecApiProcess = process
}

interface RunTaskLauncher : Entity {
  var type: TaskType

  suspend fun launch(runTask: RunTask): RunOutput?
}

class OutputProcessingResult(val output: RunOutput)

interface RunTaskOutputProcessor : Entity {
  var order: Int?
  var type: TaskType

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult
}

/**
 * Starts [executable] under a new run node. Its stderr comes with its stdout, as in a terminal; the node is
 * FINISHED when the process exits and FAILED when it cannot start.
 */
suspend fun runProcess(
  title: String,
  executable: String,
  args: List<String>,
  directory: FileAddress,
  env: Map<String, String>,
  scope: CoroutineScope,
): RunOutput {
  val node = change { new(RunNodeEntity::class) { this.title = title } }
  val stdout = Channel<Blob>(Channel.UNLIMITED)
  val termination = CompletableDeferred<Int>()
  val process = try {
    ProcessBuilder(listOf(executable) + args).directory(File(directory.path.joinToString())).redirectErrorStream(true)
      .apply { environment().putAll(env) }.start()
  }
  catch (e: IOException) {
    change { node.status = RunNodeStatus.FAILED }
    stdout.send(Blob("${e.message}\r\n".encodeToByteArray()))
    stdout.close()
    return RunOutput(node, ExecApiProcess(stdout, Channel<Blob>().apply { close() }, termination = termination))
  }
  scope.launch(Dispatchers.IO) {
    process.inputStream.use { input ->
      val buffer = ByteArray(8192)
      while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        stdout.send(Blob(buffer.copyOf(n)))
      }
    }
    stdout.close()
    val exitCode = process.waitFor()
    change { node.status = RunNodeStatus.FINISHED }
    termination.complete(exitCode)
  }
  return RunOutput(node, ExecApiProcess(stdout, Channel<Blob>().apply { close() }, process.pid().toInt(), termination) {
    // Through the process handle: Process.destroy would also close the output that is still being read.
    process.descendants().forEach { it.destroy() }
    process.toHandle().destroy()
  })
}

/** Hands each stdout line, with its line end, to [processor], which sends what is to be shown. */
fun RunOutput.withStdoutLineProcessor(scope: CoroutineScope, processor: suspend (String, SendChannel<Blob>) -> Unit): RunOutput {
  val processed = Channel<Blob>(Channel.UNLIMITED)
  scope.launch {
    val line = ByteArrayOutputStream()
    for (blob in execApiProcess.stdout) {
      for (byte in blob.bytes) {
        line.write(byte.toInt())
        if (byte == '\n'.code.toByte()) {
          processor(line.toString(Charsets.UTF_8), processed)
          line.reset()
        }
      }
    }
    if (line.size() > 0) processor(line.toString(Charsets.UTF_8), processed)
    processed.close()
  }
  val process = execApiProcess
  return RunOutput(runNodeEntity, ExecApiProcess(processed, process.stderr, process.pid, process.termination) { process.destroy() })
}
