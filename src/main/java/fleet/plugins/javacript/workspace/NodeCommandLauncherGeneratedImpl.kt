/*
 * Backs NodeCommandLauncher with a database entity. The type property reads and writes the
 * schema's type attribute through RTget and RTset, and launch calls the interface's default
 * implementation.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunOutput

internal class NodeCommandLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: NodeCommandLauncherGeneratedSchema) : BaseEntity(eid, NodeCommandLauncher::class, initialized), NodeCommandLauncher {
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) { RTset(this, entitySchema.typeAttr, value) }

  override suspend fun launch(runTask: RunTask): RunOutput {
    return super<NodeCommandLauncher>.launch(runTask)
  }
}
