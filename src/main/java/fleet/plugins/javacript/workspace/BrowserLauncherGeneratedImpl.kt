/*
 * Backs the BrowserLauncher type property with a database attribute: reads and writes go through
 * RTget and RTset, using the attribute id held by the schema.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class BrowserLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BrowserLauncherGeneratedSchema) : BaseEntity(eid, BrowserLauncher::class, initialized), BrowserLauncher {
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }
}
