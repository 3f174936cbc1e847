/*
 * Makes a run node titled after an existing node and the debugger port; for example, node "app" on
 * port 9229 gives "app (:9229)".
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.RunNodeEntity
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.kernel.SharedChangeScope

internal class NewDebugNodeEntity(
  private val node: RunNodeEntity,
  private val debuggerAddress: NodeDebuggerOptions,
) : (SharedChangeScope) -> RunNodeEntity {
  override fun invoke(shared: SharedChangeScope): RunNodeEntity =
    shared.RunNodeEntity("${node.title} (:${debuggerAddress.port})")
}
