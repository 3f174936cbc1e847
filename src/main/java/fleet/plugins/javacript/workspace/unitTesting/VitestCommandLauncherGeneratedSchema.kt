/*
 * Factory for VitestCommandLauncherGeneratedImpl entities that passes itself in, so each entity
 * reads type through typeAttr.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class VitestCommandLauncherGeneratedSchema(
  public val typeAttr: Long,
) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity = VitestCommandLauncherGeneratedImpl(eid, initialized, this)
}
