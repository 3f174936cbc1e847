/*
 * Marks a run node as failed and gives it the title of the run task supplied at construction.
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.protocol.run.RunTask

internal class FailedRunNodeSetter(private val runTask: RunTask) : (RunNodeEntity) -> Unit {
  override fun invoke(node: RunNodeEntity) {
    node.status = RunNodeStatus.FAILED
    node.title = runTask.title
  }
}
