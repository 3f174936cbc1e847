/*
 * Registers the Jest messages processor entity type with its supertype chain: LegacyEntity,
 * RunTaskOutputProcessor and JsTestMessagesProcessor. It binds the processor's order and type
 * properties to the attributes that RunTaskOutputProcessor declares. Both attribute ids go into
 * the returned schema, which builds the entities.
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

public object JestMessagesProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {

    RTsuperclass(schemaBuilder = this, entityClass = LegacyEntity::class)

    RTsuperclass(schemaBuilder = this, entityClass = RunTaskOutputProcessor::class)

    RTsuperclass(schemaBuilder = this, entityClass = JsTestMessagesProcessor::class)
    // The supertypes are declared before this point, so the attribute lookups below can find what
    // RunTaskOutputProcessor registered.
    RTsuperclass(schemaBuilder = this, entityClass = JestMessagesProcessor::class)
    // The subtype's properties share the attributes declared by the supertype
    RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::order)
      ?.let { RTaddPropertyToAttribute(schemaBuilder = this, attr = it, prop = JestMessagesProcessor::order) }
    // If the type attribute is missing, this binding is skipped without an error.
    RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::type)
      ?.let { RTaddPropertyToAttribute(schemaBuilder = this, attr = it, prop = JestMessagesProcessor::type) }

    // Both attributes are looked up again. The !! throws if either one was never registered, even
    // though the bindings above tolerated its absence.
    return JestMessagesProcessorGeneratedSchema(orderAttr = RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::order)!!.toLong(), typeAttr = RTfindAttribute(schemaBuilder = this, name = RunTaskOutputProcessor::type)!!.toLong())
  }
}
