/*
 * Entity form of VitestCommandLauncher: type is stored in the entity database through the schema's
 * typeAttr instead of a backing field, and launch delegates to the interface's default
 * implementation.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunOutput

class VitestCommandLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: VitestCommandLauncherGeneratedSchema) : BaseEntity(eid, VitestCommandLauncher::class, initialized), VitestCommandLauncher {
    override var type: TaskType
      get() = RTget(this, entitySchema.typeAttr) as TaskType
      set(value) { RTset(this, entitySchema.typeAttr, value) }

    public override suspend fun launch(runTask: RunTask): RunOutput {
      return super<VitestCommandLauncher>.launch(runTask)
    }
}
