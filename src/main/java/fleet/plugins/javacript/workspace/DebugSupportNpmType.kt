/*
 * Initializer that sets a DebugSupportEntity's type to the npm task type, applied as a function.
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.javascript.protocol.NpmTask

internal object DebugSupportNpmType : (DebugSupportEntity) -> Unit {
  override fun invoke(it: DebugSupportEntity) {
    it.type = NpmTask.TYPE
  }
}
