/*
 * Database-backed NpmCommandLauncher entity whose type is stored under the schema's type attribute
 * id; reads cast the stored value back to TaskType.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunOutput

public class NpmCommandLauncherGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: NpmCommandLauncherGeneratedSchema,
) : BaseEntity(eid, NpmCommandLauncher::class, initialized), NpmCommandLauncher {
  public override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(`value`) = RTset(this, entitySchema.typeAttr, `value`)

  /**
   * Calls the NpmCommandLauncher interface's default launch explicitly, so the entity adds no
   * launch behaviour of its own.
   */
  public override suspend fun launch(runTask: RunTask): RunOutput? {
    return super<NpmCommandLauncher>.launch(runTask)
  }
}
