/*
 * Keeps the sharedConfiguration attribute id found at registration and passes itself to each
 * entity it creates, which reads and writes through that id.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class JavaScriptProjectConfiguratorGeneratedSchema(
  val sharedConfigurationAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return JavaScriptProjectConfiguratorGeneratedImpl(eid, initialized, this)
  }
}
