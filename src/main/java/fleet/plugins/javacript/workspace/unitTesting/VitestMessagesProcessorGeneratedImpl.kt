/*
 * Entity class for VitestMessagesProcessor. Each property read or write goes through RTget or
 * RTset, using an attribute id held by the schema object. An instance keeps only its eid, its
 * initialized flag and that schema.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class VitestMessagesProcessorGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: VitestMessagesProcessorGeneratedSchema
) : BaseEntity(eid, VitestMessagesProcessor::class, initialized), VitestMessagesProcessor {

    // values are stored in the database attributes resolved by the schema
    override var order: Int?
        get() = RTget(this, entitySchema.orderAttr) as Int?
        set(value) {
            RTset(this, entitySchema.orderAttr, value)
        }

    /**
     * Non-null type. If the attribute holds no value, the cast to TaskType throws instead of
     * returning null.
     */
    override var type: TaskType
        get() = RTget(this, entitySchema.typeAttr) as TaskType
        set(value) {
            RTset(this, entitySchema.typeAttr, value)
        }
}
