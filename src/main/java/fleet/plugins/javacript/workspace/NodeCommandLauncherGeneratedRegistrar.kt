/*
 * Registers the NodeCommandLauncher entity schema. It declares LegacyEntity, RunTaskLauncher and
 * NodeCommandLauncher as superclasses and maps NodeCommandLauncher's type property onto
 * RunTaskLauncher's type attribute. It then returns a factory that holds that attribute's id.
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

internal object NodeCommandLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, NodeCommandLauncher::class)
    RTfindAttribute(this, RunTaskLauncher::type)?.let { attr ->
      RTaddPropertyToAttribute(this, attr, NodeCommandLauncher::type)
    }
    // If RunTaskLauncher's type attribute is missing, the mapping above is skipped but this !!
    // throws.
    return NodeCommandLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
  }
}
