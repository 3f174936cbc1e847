/*
 * Cold flow adapter. Each collection subscribes to the upstream match flow and hands every match
 * to PackageToolchainMapCollector. That collector turns the match into a list of toolchain
 * descriptions, so resolution reruns on each emission in the collecting coroutine.
 */
package fleet.plugins.javacript.workspace

import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.Match
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PackageToolchainFlow(
  private val upstream: Flow<Match<Any?>>,
  private val fs: FsService,
  private val projectRoot: SharedProjectRootEntity,
  private val windowsPackagePath: String,
  private val packagePath: String,
  private val actualNames: Set<String>,
  private val name: String,
) : Flow<List<ToolchainDescription>> {
  override suspend fun collect(collector: FlowCollector<List<ToolchainDescription>>) {
    upstream.collect(
      PackageToolchainMapCollector(
        collector, fs, projectRoot, windowsPackagePath, packagePath, actualNames, name
      ))
  }
}
