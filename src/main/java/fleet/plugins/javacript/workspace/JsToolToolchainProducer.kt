/*
 * Extension on a producer scope of toolchain description lists that serves one project root and
 * one external reformat tool, calling projectRootServiceFlow for that pair inside a durable block.
 */
package fleet.plugins.javacript.workspace

import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.fs.SharedProjectRootEntity
import fleet.rpc.client.durable
import fleet.toolchain.protocol.ToolchainDescription

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map

internal suspend fun ProducerScope<List<ToolchainDescription>>.produceJsToolToolchains(
  projectRootEntity: SharedProjectRootEntity,
  tool: ExternalReformatTool
) {
  // The whole body is this one call, so the function does nothing outside the durable block.
  durable {
    projectRootServiceFlow(projectRootEntity, tool)
  }
}
