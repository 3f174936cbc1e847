/*
 * Creates NodeCommandLauncherGeneratedImpl entities for an entity id and passes itself in, so each
 * entity can read the type attribute id.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class NodeCommandLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return NodeCommandLauncherGeneratedImpl(eid, initialized, this)
  }
}
