/*
 * Entity class for the Jest messages processor. Its order and type properties are stored as
 * database attributes, and their ids come from the schema passed in.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

public class JestMessagesProcessorGeneratedImpl(
  eid: EID,
  initialized: Boolean,
  public val entitySchema: JestMessagesProcessorGeneratedSchema,
) : BaseEntity(eid, JestMessagesProcessor::class, initialized), JestMessagesProcessor {
  /**
   * Null is allowed and means no order is stored.
   */
  public override var order: Int?
    get() = RTget(entity = this, attribute = entitySchema.orderAttr) as Int?
    set(`value`) {
      RTset(entity = this, attribute = entitySchema.orderAttr, `value` = `value`)
    }

  /**
   * The non-null cast throws if no type value is stored.
   */
  public override var type: TaskType
    get() = RTget(entity = this, attribute = entitySchema.typeAttr) as TaskType
    set(`value`) {
      RTset(entity = this, attribute = entitySchema.typeAttr, `value` = `value`)
    }
}
