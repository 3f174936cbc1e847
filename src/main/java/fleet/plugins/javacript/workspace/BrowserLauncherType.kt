/*
 * Initializer that sets a BrowserLauncher's type to the browser task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.BrowserTask

internal object BrowserLauncherType : (BrowserLauncher) -> Unit {
  override fun invoke(it: BrowserLauncher) {
    it.type = BrowserTask.TYPE
  }
}
