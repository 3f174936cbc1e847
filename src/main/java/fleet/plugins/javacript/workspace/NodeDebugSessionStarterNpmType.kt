/*
 * Initializer that sets a NodeDebugSessionStarter's type to the npm task type.
 */
package fleet.plugins.javacript.workspace

import fleet.javascript.protocol.NpmTask

internal object NodeDebugSessionStarterNpmType : (NodeDebugSessionStarter) -> Unit {
  override fun invoke(it: NodeDebugSessionStarter) {
    it.type = NpmTask.TYPE
  }
}
