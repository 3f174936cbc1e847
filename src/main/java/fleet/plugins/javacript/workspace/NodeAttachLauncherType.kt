/*
 * Initializer that sets a NodeAttachLauncher's type to the Node.js attach task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.NodeJsAttachTask

internal object NodeAttachLauncherType : (NodeAttachLauncher) -> Unit {
  override fun invoke(it: NodeAttachLauncher) {
    it.type = NodeJsAttachTask.TYPE
  }
}
