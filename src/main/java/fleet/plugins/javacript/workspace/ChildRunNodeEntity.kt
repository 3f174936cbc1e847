/*
 * Makes a run node for a debugged child process, titled after the task and the child's port; for
 * example, task "serve" on port 9230 gives "serve (:9230)".
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.RunNodeEntity
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.RunTask

internal class ChildRunNodeEntity(
  private val runTask: RunTask,
  private val childProcess: NodeDebuggerChildProcess,
) : (SharedChangeScope) -> RunNodeEntity {
  override fun invoke(shared: SharedChangeScope): RunNodeEntity =
    shared.RunNodeEntity("${runTask.title} (:${childProcess.port})")
}
