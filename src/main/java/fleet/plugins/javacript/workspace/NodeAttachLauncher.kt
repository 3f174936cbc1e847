/*
 * Attaches a debugger to a node or chrome process that is already running, identified by its pid.
 * It looks up the process's inspector ports on the working directory's host, and on Unix sends a
 * non-chrome process SIGUSR1 when no port is open yet. Exactly one port is required. On success it
 * creates a running node entity and starts a saga that listens for child processes, plus a
 * status-polling saga when the host is known. It then hands a RunOutput built on a shared output
 * channel to createDebugSession, whose end callback deletes the entity, cancels the watcher and
 * closes the channel.
 */
package fleet.plugins.javacript.workspace

import fleet.api.ProcessStatus
import fleet.api.exec.ExecApiProcess
import fleet.api.isUnix
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.configuration
import fleet.common.topology.Host
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.javascript.protocol.NodeJsAttachTask
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.ConcurrentHashMap

interface NodeAttachLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = runTask.configuration<NodeJsAttachTask>()

    val pid = task.pid

    val workingDirHostId = runTask.workingDir.hostId
    val host = Host.lookup(workingDirHostId)

    // If the host lookup returns null, ports stay empty and the launch fails below.
    var ports = host?.let { getNodeProcessPorts(it, pid, runTask.workingDir.path.joinToString()) } ?: emptySet()
    // The process kind comes only from the title prefix, and chrome processes are never signalled.
    val isChrome = runTask.title.startsWith("chrome")

    if (ports.isEmpty() && host != null && host.os?.isUnix == true && !isChrome) {
      // try to kill -SIGUSR1 $pid to force inspector to appear
      host.exec.exec("kill", listOf("-SIGUSR1", "$pid"), runTask.workingDir.path.joinToString()).getOrNull()?.exitCode?.await()
      var attempts = 0
      // The port lookup runs at most five times (attempts 0 to 4), each followed by a 200 ms
      // delay, so waiting for the inspector adds about one second at most.
      while (ports.isEmpty() && attempts++ < 5) {
        ports = getNodeProcessPorts(host, pid, runTask.workingDir.path.joinToString())
        delay(200)
      }
    }

    val execName = if (isChrome) "chrome" else "node"

    // Both zero ports and two or more ports end the launch here with the same message.
    if (ports.size !=  1) {
      return failedPanel(runTask, "Failed to attach to $execName #$pid. No open ports to connect to.")
    }

    val port = ports.single()

    val nodeRunEntity = change {
      newShared(RunNodeEntity::class) {
        status = RunNodeStatus.RUNNING
        title = runTask.title
      }
    }

    val scope = JSWorkspacePlugin.findPluginScope()

    val childInfos = ConcurrentHashMap<Int, NodeDebuggerChildProcess>()
    val childNodes = ConcurrentHashMap<Int, RunNodeEntity>()
    val childProcessListenerSaga = scope.saga {
      childListener(pid, port, host, childNodes, runTask, childInfos)
    }
    val tunneledOutput = Channel<Blob>(Channel.BUFFERED)

    tunneledOutput.send(Blob("Connected to $execName #$pid, port $port\r\n".encodeToByteArray()))

    var terminated = false

    // poll the attached process until it stops or disappears
    val processWatcherJob = if (host != null) {
      scope.saga {
        do {
          delay(500)
          // Null process info means the process is gone, which also ends the loop.
          val status = host.exec.getProcessInfo(pid)
        } while (status != null && status.status != ProcessStatus.Stop && status.status != ProcessStatus.Dead)
        // This flag stops the "Disconnected" line from following the "terminated" one. Both come before
        // the status change, since a stopped node may end the session, and close the output, at once.
        terminated = true
        tunneledOutput.send(Blob("$execName #$pid terminated\r\n".encodeToByteArray()))
        change { nodeRunEntity.status = RunNodeStatus.STOPPED }
      }
    } else null

    val runOutput = RunOutput(
      node = nodeRunEntity,
      process = ExecApiProcess(tunneledOutput,
                               Channel<Blob>().also { it.close() })
    )

    createDebugSession(runOutput,
                       NodeDebuggerOptions("localhost", port, "", pid, true),
                       childNodes,
                       childProcessListenerSaga,
                       JSWorkspacePlugin.findPluginScope()) {
      // The disconnect line is skipped when the watcher has already reported termination.
      if (!terminated) {
        tunneledOutput.send(Blob("Disconnected from $execName #$pid\r\n".encodeToByteArray()))
      }
      change { delete(nodeRunEntity) }
      processWatcherJob?.cancel()
      tunneledOutput.close()
    }

    return runOutput
  }
}
