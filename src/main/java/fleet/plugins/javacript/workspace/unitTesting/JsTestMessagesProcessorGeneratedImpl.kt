/*
 * Entity class for the generic JS test messages processor. Its order and type accessors read and
 * write database attributes whose ids are supplied by the entity's schema.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

public class JsTestMessagesProcessorGeneratedImpl(
  eid: EID,
  initialized: Boolean,
  public val entitySchema: JsTestMessagesProcessorGeneratedSchema,
) : BaseEntity(eid, JsTestMessagesProcessor::class, initialized), JsTestMessagesProcessor {
  /**
   * The nullable cast lets an entity with no stored order return null.
   */
  public override var order: Int?
    get() = RTget(entity = this, attribute = entitySchema.orderAttr) as Int?
    set(`value`) {
      RTset(entity = this, attribute = entitySchema.orderAttr, `value` = `value`)
    }

  /**
   * A missing type value makes the non-null cast throw rather than return null.
   */
  public override var type: TaskType
    get() = RTget(entity = this, attribute = entitySchema.typeAttr) as TaskType
    set(`value`) {
      RTset(entity = this, attribute = entitySchema.typeAttr, `value` = `value`)
    }
}
