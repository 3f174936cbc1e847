/*
 * Backs a MochaCommandLauncher entity with database storage: its type property is read and written
 * through RTget and RTset on the attribute id that its schema holds.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

public class MochaCommandLauncherGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: MochaCommandLauncherGeneratedSchema,
) : BaseEntity(eid, MochaCommandLauncher::class, initialized), MochaCommandLauncher {
  public override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(`value`) = run {
      RTset(this, entitySchema.typeAttr, `value`)
      Unit
    }
}
