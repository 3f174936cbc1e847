/*
 * Entity class backing NodeAttachLauncher: its type property reads and writes, in the database,
 * the attribute whose id the schema object resolved at registration.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

class NodeAttachLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: NodeAttachLauncherGeneratedSchema) : BaseEntity(eid, NodeAttachLauncher::class, initialized), NodeAttachLauncher {

  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }
}
