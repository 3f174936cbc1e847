/*
 * Registers the JS test messages processor entity type. It declares the supertypes first, then
 * binds the processor's order and type properties to the attributes that RunTaskOutputProcessor
 * declares. The factory it returns carries both attribute ids.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskOutputProcessor

public object JsTestMessagesProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {

    RTsuperclass(schemaBuilder = this, entityClass = LegacyEntity::class)

    RTsuperclass(schemaBuilder = this, entityClass = RunTaskOutputProcessor::class)

    // This type is registered after its supertypes, so the attribute lookups below can find
    // theirs.
    RTsuperclass(schemaBuilder = this, entityClass = JsTestMessagesProcessor::class)
    // The subtype's properties share the attributes declared by the supertype
    RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::order)
      ?.let { RTaddPropertyToAttribute(schemaBuilder = this, attr = it, prop = JsTestMessagesProcessor::order) }
    // If the type attribute is not found, this binding is quietly skipped.
    RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::type)
      ?.let { RTaddPropertyToAttribute(schemaBuilder = this, attr = it, prop = JsTestMessagesProcessor::type) }

    // The lookups are repeated for the schema. Here !! throws if either attribute is missing.
    return JsTestMessagesProcessorGeneratedSchema(orderAttr = RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::order)!!.toLong(), typeAttr = RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::type)!!.toLong())
  }
}
