/*
 * Implements JavaScriptProjectConfigurator as a database entity whose sharedConfiguration property
 * reads and writes through RTget and RTset, using the attribute id held by the schema object that
 * created it.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.fs.SharedConfiguratorEntity

internal class JavaScriptProjectConfiguratorGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: JavaScriptProjectConfiguratorGeneratedSchema
) : BaseEntity(eid, JavaScriptProjectConfigurator::class, initialized), JavaScriptProjectConfigurator {
    /**
     * The property has no backing field, so each access goes to the store by this entity's eid and
     * the attribute.
     */
    override var sharedConfiguration: SharedConfiguratorEntity?
        get() = RTget(this, entitySchema.sharedConfigurationAttr) as SharedConfiguratorEntity?
        set(value) {
            RTset(this, entitySchema.sharedConfigurationAttr, value)
        }
}
