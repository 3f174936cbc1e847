/*
 * Records a debug session for a Node child process under a given run node. It runs inside a shared
 * change and stores the whole child process description as JSON, tagged with the Node debugger id.
 */
package fleet.plugins.javacript.workspace

import fleet.common.debug.createDebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.nodeDebuggerId
import fleet.kernel.SharedChangeScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal class AttachChildDebugSession(
  private val newNode: RunNodeEntity,
  private val childProcess: NodeDebuggerChildProcess,
) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    shared.createDebugSessionEntity(
      nodeDebuggerId,
      newNode,
      Json.encodeToJsonElement(childProcess)
    )
  }
}
