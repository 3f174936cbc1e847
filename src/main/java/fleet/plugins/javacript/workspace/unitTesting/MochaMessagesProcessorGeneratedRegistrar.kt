/*
 * Registers the Mocha processor entity. It declares the entity's supertypes and links its order
 * and type properties to RunTaskOutputProcessor's attributes. It then returns a schema holding
 * those attribute ids, which builds entity instances.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskOutputProcessor

// GENERATED FILE. DO NOT MODIFY!
object MochaMessagesProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, JsTestMessagesProcessor::class)
    RTsuperclass(this, MochaMessagesProcessor::class)
    RTfindAttribute(this, RunTaskOutputProcessor::order)?.let { RTaddPropertyToAttribute(this, it, MochaMessagesProcessor::order) }
    RTfindAttribute(this, RunTaskOutputProcessor::type)?.let { RTaddPropertyToAttribute(this, it, MochaMessagesProcessor::type) }
    // Both attributes must be found at this point; the non-null assertions throw if either lookup
    // returns null.
    return MochaMessagesProcessorGeneratedSchema(
      RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(),
      RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong(),
    )
  }
}
