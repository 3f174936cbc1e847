/*
 * Creates a debug session entity with a caller-chosen session id under the given run node, storing
 * the debugger address options as JSON within a shared change. Apart from the field name, it does
 * the same as DebugSessionForExistingNode.
 */
package fleet.plugins.javacript.workspace

import fleet.common.debug.createDebugSessionEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.javascript.protocol.nodeDebuggerId
import fleet.kernel.SharedChangeScope
import fleet.protocol.debug.DebugSessionId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal class DebugSessionForNewNode(
  private val newNode: RunNodeEntity,
  private val debuggerAddress: NodeDebuggerOptions,
  private val sessionId: DebugSessionId,
) : (SharedChangeScope) -> DebugSessionEntity {
  override fun invoke(shared: SharedChangeScope): DebugSessionEntity =
    shared.createDebugSessionEntity(
      nodeDebuggerId,
      newNode,
      Json.encodeToJsonElement(debuggerAddress),
      sessionId
    )
}
