/*
 * Initializer that sets a NodeDebugSessionStarter's type to the Node.js task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.NodeJsTask

internal object NodeDebugSessionStarterNodeJsType : (NodeDebugSessionStarter) -> Unit {
  override fun invoke(it: NodeDebugSessionStarter) {
    it.type = NodeJsTask.TYPE
  }
}
