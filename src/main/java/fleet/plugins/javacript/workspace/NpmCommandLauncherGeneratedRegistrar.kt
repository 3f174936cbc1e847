/*
 * Builds the schema for NpmCommandLauncher entities by registering LegacyEntity, RunTaskLauncher
 * and NpmCommandLauncher as superclasses and mapping NpmCommandLauncher.type onto
 * RunTaskLauncher's type attribute.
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

public object NpmCommandLauncherGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, NpmCommandLauncher::class)
    RTfindAttribute(this, RunTaskLauncher::type)?.let {
        RTaddPropertyToAttribute(this, it, NpmCommandLauncher::type)
    }
    // The schema keeps the type attribute id as a Long, and the !! means registration throws if
    // that attribute cannot be found.
    return NpmCommandLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
  }
}
