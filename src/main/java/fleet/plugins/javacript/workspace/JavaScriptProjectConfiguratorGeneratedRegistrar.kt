/*
 * Registers the JavaScriptProjectConfigurator schema. It declares the entity's supertypes, links
 * its sharedConfiguration property to the attribute that ProjectConfiguratorEntity already
 * defines, and returns a factory that carries that attribute's id.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

internal object JavaScriptProjectConfiguratorGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, ProjectConfiguratorEntity::class)
        RTsuperclass(this, JavaScriptProjectConfigurator::class)
        // The property is attached to the inherited attribute instead of a new one, so both
        // interfaces name the same stored value; if the lookup gives null, nothing is attached.
        RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)?.let { attr ->
            RTaddPropertyToAttribute(this, attr, JavaScriptProjectConfigurator::sharedConfiguration)
        }
        // The same lookup is repeated with !!, so registration throws if the attribute is not
        // found.
        return JavaScriptProjectConfiguratorGeneratedSchema(
            RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)!!.toLong()
        )
    }
}
