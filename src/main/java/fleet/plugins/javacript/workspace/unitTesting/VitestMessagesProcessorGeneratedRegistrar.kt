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
        RTsuperclass(LegacyEntity::class)
        RTsuperclass(RunTaskOutputProcessor::class)
        RTsuperclass(JsTestMessagesProcessor::class)
        RTsuperclass(VitestMessagesProcessor::class)
        // inherited properties share the attributes declared by RunTaskOutputProcessor
        RTfindAttribute(RunTaskOutputProcessor::order)?.let<Int, Unit>(block = fun(it: Int) {
            RTaddPropertyToAttribute(it, VitestMessagesProcessor::order)
        }
)
        RTfindAttribute(RunTaskOutputProcessor::type)?.let<Int, Unit>(block = fun(it: Int) {
            RTaddPropertyToAttribute(it, VitestMessagesProcessor::type)
        }
)
        // The !! makes registration fail if either attribute is missing, while the links above are
        // silently skipped. The Int ids are widened to Long for the schema.
        return VitestMessagesProcessorGeneratedSchema(orderAttr = RTfindAttribute(RunTaskOutputProcessor::order)!!.toLong(), typeAttr = RTfindAttribute(RunTaskOutputProcessor::type)!!.toLong())
    }

}
