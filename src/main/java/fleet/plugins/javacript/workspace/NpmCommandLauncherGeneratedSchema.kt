/*
 * Creates NpmCommandLauncherGeneratedImpl entities and holds the type attribute id they use.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class NpmCommandLauncherGeneratedSchema(
  public val typeAttr: Long,
) : EntityFactory {
  /**
   * Each entity holds this schema so it can look up typeAttr.
   */
  public override fun create(eid: Int, initialized: Boolean): Entity =
      NpmCommandLauncherGeneratedImpl(eid, initialized, this)
}
