/*
 * Holds the order and type attribute ids and builds an entity object for an entity id that reads
 * and writes through them.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MochaMessagesProcessorGeneratedSchema(
  val orderAttr: Long,
  val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    MochaMessagesProcessorGeneratedImpl(eid, initialized, this)
}
