/*
 * Creates a debug session entity for a watched Node process under the run output's run node,
 * storing its port, process id and browser URL as JSON.
 */
package fleet.plugins.javacript.workspace

import fleet.common.debug.createDebugSessionEntity
import fleet.common.debug.DebugSessionEntity
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.nodeDebuggerId
import fleet.kernel.SharedChangeScope
import fleet.workspace.run.api.RunOutput
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal class ChildProcessDebugSession(
  private val proc: RunOutput,
  private val ports: Set<Int>,
  private val urlInBrowser: String?,
) : (SharedChangeScope) -> DebugSessionEntity {
  override fun invoke(shared: SharedChangeScope): DebugSessionEntity {
    val runNodeEntity = proc.runNodeEntity
    // Only the first port the set yields is used; an empty set throws here, and a null pid throws
    // on the next line.
    val port = ports.first()
    val pid = proc.execApiProcess.pid!!
    return shared.createDebugSessionEntity(
      nodeDebuggerId,
      runNodeEntity,
      Json.encodeToJsonElement(NodeDebuggerChildProcess(port, pid, urlInBrowser))
    )
  }
}
