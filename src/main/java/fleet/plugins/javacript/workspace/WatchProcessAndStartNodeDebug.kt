/*
 * Polls a running process up to 100 times, 500 ms apart (about 50 seconds in all), and starts a
 * node debug session once the process reports debug ports, unless the run node already has a
 * session.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.lookup
import fleet.common.debug.DebugSessionEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import kotlinx.coroutines.delay

suspend fun watchProcessAndStartNodeDebugIfNotYet(proc: RunOutput, host: Host, runTask: RunTask, urlInBrowser: String?) {
  // Polls the process for node debug ports until a debug session exists or ports show up
  for (i in 1..100) {
    val pid = proc.execApiProcess.pid
    val ports = if (pid != null) {
      getNodeProcessPorts(host, pid, runTask.workingDir.path.joinToString())
    }
    else null
    // Rechecked on every pass, so a session created elsewhere ends the loop.
    val existingEntity = lookup(DebugSessionEntity::runNode, proc.runNodeEntity).firstOrNull()
    if (existingEntity != null) {
      break
    }
    // A null pid or empty ports means waiting and retrying; after the last attempt the function
    // returns without a session.
    if (ports?.isNotEmpty() == true) {
      change(WatchedChildProcessSession(proc, ports, urlInBrowser))
      break
    }
    delay(500)
  }
}
