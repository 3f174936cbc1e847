/*
 * Initializer that sets a NodeDebugSessionStarter's type to the browser task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.BrowserTask

internal object NodeDebugSessionStarterBrowserType : (NodeDebugSessionStarter) -> Unit {
  override fun invoke(it: NodeDebugSessionStarter) {
    it.type = BrowserTask.TYPE
  }
}
