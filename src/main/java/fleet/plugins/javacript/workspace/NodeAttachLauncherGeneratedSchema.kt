/*
 * Factory that builds entity instances for given ids, passing itself so each instance reads
 * typeAttr from it.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class NodeAttachLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = NodeAttachLauncherGeneratedImpl(eid, initialized, this)
}
