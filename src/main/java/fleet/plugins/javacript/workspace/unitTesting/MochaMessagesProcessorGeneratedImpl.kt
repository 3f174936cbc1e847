/*
 * Backs the entity's order and type properties with database reads and writes on this entity. The
 * attribute ids come from the schema passed in, so they decide which attributes are touched.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class MochaMessagesProcessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: MochaMessagesProcessorGeneratedSchema,
) : BaseEntity(eid, MochaMessagesProcessor::class, initialized), MochaMessagesProcessor {
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) = RTset(this, entitySchema.orderAttr, value)
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
