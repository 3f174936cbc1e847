/*
 * Stores the NodeDebugSessionStarter entity's properties in schema attributes. Each of order and
 * type is read and written through RTget and RTset on the matching attribute in entitySchema, and
 * processOutput defers to the interface's default.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput

class NodeDebugSessionStarterGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: NodeDebugSessionStarterGeneratedSchema) : BaseEntity(eid, NodeDebugSessionStarter::class, initialized), NodeDebugSessionStarter {
  
  /**
   * The Int? cast lets a null value through, while type's non-null cast does not.
   */
  override var order: Int?
       get() = RTget(this, entitySchema.orderAttr) as Int?
       set(value) {RTset(this, entitySchema.orderAttr, value)}
  
  override var type: TaskType
       get() = RTget(this, entitySchema.typeAttr) as TaskType
       set(value) {RTset(this, entitySchema.typeAttr, value)}
  
  
       /**
        * The qualified super call selects NodeDebugSessionStarter's default body.
        */
       override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult = super<NodeDebugSessionStarter>.processOutput(runTask, previousOutput)
}
