/*
 * Finds the JS service backing this project root. It takes the status entities tied to the root,
 * keeps those ready for requests, and maps each to a service under its provider.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.lookup
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.plugins.javascript.common.FleetJSService
import fleet.util.singleOrNullOrThrow

context(SharedProjectRootEntity)
internal fun findReadyJsService(): FleetJSService? {
    return lookup(SharedProjectRootStatusEntity::root, this@SharedProjectRootEntity)
        .filter { it.status.isReadyForRequests() }.mapNotNull { rootStatusEntity ->
            lookup(ServiceEntity::provider, rootStatusEntity.projectRootService.provider)
                .filterIsInstance<FleetJSService>().firstOrNull()
        }
        // At most one ready root may provide a JS service
        .singleOrNullOrThrow()
}
