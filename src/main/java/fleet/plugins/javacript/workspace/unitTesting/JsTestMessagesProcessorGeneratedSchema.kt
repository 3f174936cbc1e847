/*
 * Entity factory holding the order and type attribute ids. Each JS test messages processor entity
 * it creates uses this schema to access both attributes.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class JsTestMessagesProcessorGeneratedSchema(
  public val orderAttr: Long,
  public val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: EID, initialized: Boolean): Entity = JsTestMessagesProcessorGeneratedImpl(eid = eid, initialized =
      initialized, entitySchema = this)
}
