/*
 * Initializer that sets a DebugSupportEntity's type to the Node.js task type, applied as a
 * function.
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.javascript.protocol.NodeJsTask

internal object DebugSupportNodeJsType : (DebugSupportEntity) -> Unit {
  override fun invoke(it: DebugSupportEntity) {
    it.type = NodeJsTask.TYPE
  }
}
