package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.plugins.javascript.common.FleetJSService

context(SharedProjectRootEntity)
/**
 * Returns null when no ready status has a FleetJSService provider; throws IllegalArgumentException
 * when two or more do.
 */
internal fun findReadyJsService(): FleetJSService? {
    return lookupImpl(DbContext.threadBound.impl, SharedProjectRootStatusEntity::root, this@SharedProjectRootEntity,
        SharedProjectRootStatusEntity::class)
        .filter { it.status.isReadyForRequests() }.mapNotNull { rootStatusEntity ->
            lookupImpl(DbContext.threadBound.impl, ServiceEntity::provider, rootStatusEntity.projectRootService.provider,
                ServiceEntity::class)
                .filterIsInstance<FleetJSService>().firstOrNull()
        }.also {
            // At most one ready root may provide a JS service
            require(it.size <= 1) { "Collection contains more than one matching element: ${it[0]}, ${it[1]}" }
        }.singleOrNull()
}
