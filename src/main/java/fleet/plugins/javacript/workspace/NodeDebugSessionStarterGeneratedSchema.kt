/*
 * Entity factory that keeps the order and type attribute ids and builds NodeDebugSessionStarter
 * implementations that use them.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class NodeDebugSessionStarterGeneratedSchema(
  public val orderAttr: Long,
  public val typeAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = NodeDebugSessionStarterGeneratedImpl(eid,
      initialized, this)
}
