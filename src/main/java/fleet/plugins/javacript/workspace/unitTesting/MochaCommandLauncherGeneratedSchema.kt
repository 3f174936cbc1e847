/*
 * Holds the type attribute's id and, as entity factory, builds each
 * MochaCommandLauncherGeneratedImpl from an eid, an initialized flag and itself.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class MochaCommandLauncherGeneratedSchema(
  public val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: EID, initialized: Boolean): Entity = MochaCommandLauncherGeneratedImpl(eid = eid, initialized = initialized, entitySchema = this)
}
