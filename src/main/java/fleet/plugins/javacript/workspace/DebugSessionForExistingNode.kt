/*
 * Creates a debug session entity with a caller-chosen session id under a run node the caller
 * already holds. It encodes the debugger address options as JSON and tags the session with the
 * Node debugger id, all within a shared change.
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

internal class DebugSessionForExistingNode(
  private val node: RunNodeEntity,
  private val debuggerAddress: NodeDebuggerOptions,
  private val sessionId: DebugSessionId,
) : (SharedChangeScope) -> DebugSessionEntity {
  override fun invoke(shared: SharedChangeScope): DebugSessionEntity =
    shared.createDebugSessionEntity(
      nodeDebuggerId,
      node,
      Json.encodeToJsonElement(debuggerAddress),
      sessionId
    )
}
