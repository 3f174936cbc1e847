/*
 * Registers the NodeDebugSessionStarter entity schema by declaring its supertypes and linking its
 * order and type properties to RunTaskOutputProcessor's attributes. It then returns a factory that
 * holds those attribute ids.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskOutputProcessor

public object NodeDebugSessionStarterGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, NodeDebugSessionStarter::class)
    val orderAttr = RTfindAttribute(this, RunTaskOutputProcessor::order)
    if (orderAttr != null) RTaddPropertyToAttribute(this, orderAttr, NodeDebugSessionStarter::order)
    val typeAttr = RTfindAttribute(this, RunTaskOutputProcessor::type)
    if (typeAttr != null) RTaddPropertyToAttribute(this, typeAttr, NodeDebugSessionStarter::type)
    // The two attribute ids are looked up again, converted to Long and stored in the schema. If
    // either attribute is missing, the earlier checks only skip the linking, but the !! here
    // throws.
    return NodeDebugSessionStarterGeneratedSchema(RTfindAttribute(this,
        RunTaskOutputProcessor::order)!!.toLong(), RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong())
  }
}
