/*
 * For each upstream match, gathers package executables from the project's node_modules and from
 * beside the matched Node interpreter. It then drops duplicate directories and emits each
 * remaining executable as a toolchain called name on the project's host.
 */
package fleet.plugins.javacript.workspace

import fleet.api.FileAddress
import fleet.api.isWindows
import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.Match
import fleet.plugins.javascript.common.node.resolveExecutableFromNodeModules
import fleet.plugins.javascript.common.node.resolveExecutableRelativeToNode
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.flow.FlowCollector

internal class PackageToolchainMapCollector(
  private val downstream: FlowCollector<List<ToolchainDescription>>,
  private val fs: FsService,
  private val projectRoot: SharedProjectRootEntity,
  private val windowsPackagePath: String,
  private val packagePath: String,
  private val actualNames: Set<String>,
  private val name: String,
) : FlowCollector<Match<Any?>> {
  override suspend fun emit(value: Match<Any?>) {
    // The node_modules lookup adds at most one entry. Each of actualNames adds another only when
    // the match value is non-null and resolution succeeds. distinctBy keeps the first entry, so a
    // node_modules hit wins its directory.
    val allToolchains =
      listOfNotNull(resolveExecutableFromNodeModules(
        fs,
        projectRoot.fileAddress,
        relativePath = when {
          fs.os.isWindows -> windowsPackagePath
          else -> packagePath
        }
      )) + actualNames.mapNotNull { n ->
        (value.value as ToolchainDescription?)?.let { resolveExecutableRelativeToNode(fs, it, n) }
      }
    // keep at most one executable per directory
    downstream.emit(
      allToolchains.distinctBy { it.parent() }.map { ToolchainDescription(FileAddress(projectRoot.fileAddress.hostId, it), name) }
    )
  }
}
