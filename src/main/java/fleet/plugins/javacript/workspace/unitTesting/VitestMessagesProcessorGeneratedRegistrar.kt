/*
 * Registers the rhizomedb schema for VitestMessagesProcessor. It declares the four supertypes and
 * binds the order and type properties to the attribute ids declared by RunTaskOutputProcessor. It
 * then returns a factory that carries those ids for every entity it creates.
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

object VitestMessagesProcessorGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, RunTaskOutputProcessor::class)
        RTsuperclass(this, JsTestMessagesProcessor::class)
        RTsuperclass(this, VitestMessagesProcessor::class)
        // inherited properties share the attributes declared by RunTaskOutputProcessor
        RTfindAttribute(this, RunTaskOutputProcessor::order)?.let<Int, Unit>(block = fun(it: Int) {
            RTaddPropertyToAttribute(this, it, VitestMessagesProcessor::order)
        }
)
        RTfindAttribute(this, RunTaskOutputProcessor::type)?.let<Int, Unit>(block = fun(it: Int) {
            RTaddPropertyToAttribute(this, it, VitestMessagesProcessor::type)
        }
)
        // Unlike the lookups above, !! throws here when either attribute is missing, so
        // registration fails outright. The Int ids are widened to Long for the schema.
        return VitestMessagesProcessorGeneratedSchema(orderAttr = RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(), typeAttr = RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong())
    }

}
