/*
 * Registers the MochaCommandLauncher schema by declaring its supertypes LegacyEntity,
 * RunTaskLauncher and MochaCommandLauncher in that order. It then binds MochaCommandLauncher.type
 * to the attribute that RunTaskLauncher declares, and returns a schema holding that attribute's
 * id.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskLauncher

public object MochaCommandLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {

    RTsuperclass(schemaBuilder = this, entityClass = LegacyEntity::class)

    RTsuperclass(schemaBuilder = this, entityClass = RunTaskLauncher::class)

    RTsuperclass(schemaBuilder = this, entityClass = MochaCommandLauncher::class)
    // The subtype's property shares the attribute declared by the supertype
    RTfindAttribute(schemaBuilder = this, name = RunTaskLauncher::type)
      ?.let { RTaddPropertyToAttribute(schemaBuilder = this, attr = it, prop = MochaCommandLauncher::type) }

    // The !! throws when no attribute is found for RunTaskLauncher::type; the id is converted to
    // the Long that the schema stores.
    return MochaCommandLauncherGeneratedSchema(typeAttr = RTfindAttribute(schemaBuilder = this, name = RunTaskLauncher::type)!!.toLong())
  }
}
