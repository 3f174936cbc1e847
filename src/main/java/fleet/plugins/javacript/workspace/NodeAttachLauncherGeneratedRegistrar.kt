/*
 * Registers the entity schema. It declares the supertypes and links the inherited type attribute
 * to this interface's property, then returns a factory that holds that attribute's id.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

object NodeAttachLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, NodeAttachLauncher::class)
    // Reuses RunTaskLauncher's attribute instead of declaring a new one; the later lookup uses !!,
    // so a missing attribute throws there.
    RTfindAttribute(this, RunTaskLauncher::type)?.let { RTaddPropertyToAttribute(this, it, NodeAttachLauncher::type) }

    return NodeAttachLauncherGeneratedSchema(
      typeAttr = RTfindAttribute(this, RunTaskLauncher::type)!!.toLong(),
    )
  }
}
