/*
 * Entity factory holding the order and type attribute ids. It creates Jest messages processor
 * entities that use these ids.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class JestMessagesProcessorGeneratedSchema(
  public val orderAttr: Long,
  public val typeAttr: Long,
) : EntityFactory {
  /**
   * Each entity keeps this schema and reads both ids through it.
   */
  override fun create(eid: EID, initialized: Boolean): Entity = JestMessagesProcessorGeneratedImpl(eid = eid, initialized =
      initialized, entitySchema = this)
}
