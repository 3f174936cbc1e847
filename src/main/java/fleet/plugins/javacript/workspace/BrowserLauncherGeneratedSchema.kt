/*
 * Factory that carries the type attribute id and passes itself as the schema of each entity it
 * builds.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class BrowserLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return BrowserLauncherGeneratedImpl(eid, initialized, this)
  }
}
