/*
 * Lets ChildProcessDebugSession run from a plain change scope by passing it through shared, and
 * returns the debug session entity it creates.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.shared
import fleet.workspace.run.api.RunOutput

internal class WatchedChildProcessSession(
  private val proc: RunOutput,
  private val ports: Set<Int>,
  private val urlInBrowser: String?,
) : (ChangeScope) -> DebugSessionEntity {
  override fun invoke(changeScope: ChangeScope): DebugSessionEntity {
    return changeScope.shared(ChildProcessDebugSession(proc, ports, urlInBrowser))
  }
}
