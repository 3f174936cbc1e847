/*
 * Initializer that sets a DebugSupportEntity's type to the Node.js attach task type, applied as a
 * function.
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.javascript.protocol.NodeJsAttachTask

internal object DebugSupportNodeAttachType : (DebugSupportEntity) -> Unit {
  override fun invoke(it: DebugSupportEntity) {
    it.type = NodeJsAttachTask.TYPE
  }
}
