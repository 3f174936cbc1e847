/*
 * Initializer that sets an NpmCommandLauncher's type to the npm task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.NpmTask

internal object NpmCommandLauncherType : (NpmCommandLauncher) -> Unit {
  override fun invoke(it: NpmCommandLauncher) {
    it.type = NpmTask.TYPE
  }
}
