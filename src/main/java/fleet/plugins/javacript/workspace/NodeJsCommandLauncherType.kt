/*
 * Initializer that sets a NodeCommandLauncher's type to the Node.js task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.NodeJsTask

internal object NodeJsCommandLauncherType : (NodeCommandLauncher) -> Unit {
  override fun invoke(it: NodeCommandLauncher) {
    it.type = NodeJsTask.TYPE
  }
}
