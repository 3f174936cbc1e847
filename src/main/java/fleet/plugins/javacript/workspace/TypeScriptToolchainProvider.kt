/*
 * Produces TypeScript compiler toolchains for a project root by watching for a ready JS service
 * inside a durable block and passing each one to typeScriptCompilerSender.
 */
package fleet.plugins.javacript.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.queryAsFlow
import fleet.rpc.client.durable
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun ProducerScope<List<ToolchainDescription>>.sendTypeScriptToolchains(projectRootEntity: SharedProjectRootEntity) = durable {
  // Null results are dropped, so nothing is sent until a service is ready, and collectLatest
  // cancels the previous sender when a new service arrives.
  queryAsFlow { with(projectRootEntity) { findReadyJsService() } }
    .filterNotNull().collectLatest { service ->
      with(projectRootEntity) { typeScriptCompilerSender(service) }
    }
}
