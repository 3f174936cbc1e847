/*
 * Turns Node interpreter entries into toolchain descriptions for one host, keeping only entries
 * whose path parses to a file address that exists on the host file system.
 */
package fleet.plugins.javacript.workspace

import fleet.api.exists
import fleet.common.topology.Host
import fleet.common.topology.parseToFileAddress
import fleet.plugins.javascript.common.node.NodeInterpreter
import fleet.plugins.javascript.common.node.withNodeJSReferenceName
import fleet.toolchain.protocol.ToolchainDescription

internal suspend fun interpreterToolchains(host: Host, interpreters: List<NodeInterpreter>): List<ToolchainDescription> =
  mutableListOf<ToolchainDescription>().apply {
    for (interpreter in interpreters) {
      // An entry whose path fails to parse is skipped rather than failing the whole list.
      val fileAddress = host.fs.parseToFileAddress(interpreter.path).getOrNull() ?: continue
      if (!host.fs.fs.exists(fileAddress.path)) continue
      // The name falls back to the raw path when the interpreter has none, and the version is
      // looked up per kept entry through workspaceInterpreterVersion.
      add(ToolchainDescription(
        address = fileAddress,
        name = interpreter.name ?: interpreter.path,
        staticProperties = ToolchainDescription.emptyProperties.withNodeJSReferenceName(interpreter.path),
        version = workspaceInterpreterVersion(fileAddress))
      )
    }
  }
