/*
 * Factory returned by the registrar. It stores the two attribute ids and builds each entity with
 * itself as the schema, so all instances share these ids.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class VitestMessagesProcessorGeneratedSchema(orderAttr: Long, typeAttr: Long) : EntityFactory {
    val orderAttr: Long = orderAttr

    override fun create(eid: Int, initialized: Boolean): Entity {
        return VitestMessagesProcessorGeneratedImpl(eid, initialized, this)
    }

    val typeAttr: Long = typeAttr

}
