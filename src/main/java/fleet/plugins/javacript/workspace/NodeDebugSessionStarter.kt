/*
 * Turns stdout lines of debug-mode Node.js, npm and browser run tasks that announce a debugger
 * endpoint into debug sessions. processOutput decides whether to wrap the output, and
 * observedOutput installs a per-line processor whose state lasts for the whole run: ports already
 * being debugged, child nodes and child infos. For each new port, it starts a childListener saga
 * and then calls createDebugSession, whose callback destroys the main process and clears the port
 * set. All other lines are forwarded with CR+LF endings.
 */
package fleet.plugins.javacript.workspace

import fleet.api.isWindows
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.topology.Host
import fleet.javascript.protocol.BrowserTask
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeJsTask
import fleet.javascript.protocol.NpmTask
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineProcessor
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.concurrent.ConcurrentHashMap

internal interface NodeDebugSessionStarter : RunTaskOutputProcessor {
  /**
   * Only debug-mode tasks of these three types are observed; every other task gets its output back
   * unchanged.
   */
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult =
    OutputProcessingResult(
      output = if (
        (runTask.type == NodeJsTask.TYPE || runTask.type == NpmTask.TYPE || runTask.type == BrowserTask.TYPE)
        && runTask.debug
      ) observedOutput(previousOutput, runTask) else previousOutput
    )

  private suspend fun observedOutput(previousOutput: RunOutput, runTask: RunTask): RunOutput {
    val debugInProgress = mutableSetOf<Int>()
    val childNodes = ConcurrentHashMap<Int, RunNodeEntity>()
    val mainProcessPid = previousOutput.execApiProcess.pid
    val host = Host.lookup(runTask.workingDir.hostId)
    val childInfos = ConcurrentHashMap<Int, NodeDebuggerChildProcess>()
    val task = runCatching {
      // When the task JSON does not decode as a BrowserTask, browserUrl is null for every session.
      jsonIgnoreUnknownKeys.value.decodeFromJsonElement<BrowserTask>(runTask.task)
    }.getOrNull()
    val browserUrl = task?.url
    return previousOutput.withStdoutLineProcessor(JSWorkspacePlugin.findPluginScope()) { line, sendChannel ->
      val windows = host?.os?.isWindows ?: false
      val options = parseConnectionOptionsOrNull(line, mainProcessPid, windows)?.copy(url = browserUrl)

      val trimmedLine = line.trim()
      // Lines listed in debugStrings are dropped: they are neither forwarded nor used to open a
      // session.
      if (!debugStrings.contains(trimmedLine)) {
        // add returns false for a port already in progress, so a second announcement of the same
        // port is forwarded as text instead of opening another session.
        if (options == null || !debugInProgress.add(options.port)) {
          sendChannel.send(line.toBlobWithCorrectLineEnding())
        }
        else {
          val scope = JSWorkspacePlugin.findPluginScope()

          val childListenerJob = scope.saga {
            childListener(mainProcessPid, options.port, host, childNodes, runTask, childInfos)
          }

          createDebugSession(previousOutput, options, childNodes, childListenerJob, scope) {
            previousOutput.execApiProcess.destroy()
            debugInProgress.clear()
          }
        }
      }
    }
  }

  // Normalizes all line endings to CR+LF.
  private fun String.toBlobWithCorrectLineEnding(): Blob {
    // Collapsing CR+LF first keeps "a\r\n" from becoming "a\r\r\n"; both "a\n" and "a\r\n" end as
    // "a\r\n".
    return Blob(replace("\r\n", "\n").replace("\n", "\r\n").encodeToByteArray())
  }
}
