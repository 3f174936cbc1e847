// Stand-in for the editor's debug sessions (fleet.common.debug): a session entity on a run node with its debugger's parameters.
package fleet.common.debug

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.debug.DebugSessionId
import fleet.util.UID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class DebugSessionEntity : BaseEntity(DebugSessionEntity::class) {
  var debuggerId: String by Attribute("")
  var runNode: RunNodeEntity by Attribute(RunNodeEntity())
  var parameters: JsonElement by Attribute(JsonNull)
  var debugSessionId: DebugSessionId by Attribute(DebugSessionId(UID.random()))
  var parent: DebugSessionEntity? by Attribute(null)
}

fun SharedChangeScope.createDebugSessionEntity(
  debuggerId: String,
  runNode: RunNodeEntity,
  parameters: JsonElement,
  sessionId: DebugSessionId = DebugSessionId(UID.random()),
): DebugSessionEntity = new(DebugSessionEntity::class) {
  this.debuggerId = debuggerId
  this.runNode = runNode
  this.parameters = parameters
  this.debugSessionId = sessionId
}
