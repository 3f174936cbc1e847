/*
 * Initializer that sets a DebugSupportEntity's type to the browser task type, applied as a
 * function.
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.javascript.protocol.BrowserTask

internal object DebugSupportBrowserType : (DebugSupportEntity) -> Unit {
  override fun invoke(it: DebugSupportEntity) {
    it.type = BrowserTask.TYPE
  }
}
