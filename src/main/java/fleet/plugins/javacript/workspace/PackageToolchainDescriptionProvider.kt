/*
 * Zero-argument function object that looks up the Node.js toolchain description for one host; the
 * nullable result passes through unchanged.
 */
package fleet.plugins.javacript.workspace

import fleet.common.topology.Host
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.toolchain.common.api.getToolchainDescription
import fleet.toolchain.protocol.ToolchainDescription

class PackageToolchainDescriptionProvider(private val host: Host) : ()-> ToolchainDescription?{
  override fun invoke(): ToolchainDescription? {
    // Each invoke does a fresh lookup by host id and key, because the class caches nothing.
    return getToolchainDescription(host.hostId, NODEJS_TOOLCHAIN_KEY)
  }
}
