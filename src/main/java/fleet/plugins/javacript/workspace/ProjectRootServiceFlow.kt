/*
 * Streams toolchain descriptions, into the producer's channel, for the local node packages that a
 * JavaScript service finds for a reformat tool in one project root. A reactive query picks the JS
 * service behind the root's ready status entries. collectLatest cancels detection for an older
 * service when a new one arrives, and the block runs only while that service entity exists.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import fleet.api.isReadyForRequests
import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.code.formatter.getReferenceNameKey
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.queryAsFlow
import fleet.kernel.tryWithCondition
import fleet.plugins.javascript.common.FleetJSService
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

// Sends the tool's local node packages found by the JS service of the ready project root, restarting whenever that service changes.
internal suspend fun ProducerScope<List<ToolchainDescription>>.projectRootServiceFlow(
  projectRootEntity: SharedProjectRootEntity,
  tool: ExternalReformatTool
) {
  // The query re-runs as the database changes and yields null when no ready JS service is found;
  // those nulls are filtered out below.
  queryAsFlow {
    // Statuses with no FleetJSService provider are dropped, and the rest are reduced to a single
    // service or null.
    lookup(SharedProjectRootStatusEntity::root, projectRootEntity)
      .filter { it.status.isReadyForRequests() }
      .mapNotNull { lookup(ServiceEntity::provider, it.projectRootService.provider).firstNotNullOfOrNull { service -> service as? FleetJSService } }
      .singleOrNullOrThrow()
  }
    .filterNotNull()
    .collectLatest { service ->
      tryWithCondition(
        condition = { service.exists() },
        block = {
          send(buildList {
            // With no package name, an empty list is still sent.
            tool.packageName?.let { toolName ->
              service.detectLocalNodePackages(projectRootEntity.id, toolName)
                .forEach { packageInfo ->
                  add(ToolchainDescription(
                    address = projectRootEntity.fileAddress,
                    name = packageInfo.presentableName,
                    staticProperties = (ToolchainDescription.emptyProperties
                      .assoc(tool.getReferenceNameKey(), packageInfo.referenceName))
                  ))
                }
            }
          })
        }
      )
    }
}
