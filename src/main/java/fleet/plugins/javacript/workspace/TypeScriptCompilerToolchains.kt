/*
 * Turns TypeScript compiler entries into toolchain descriptions for one host, producing one
 * description per compiler whose path parses to a file address.
 */
package fleet.plugins.javacript.workspace

import fleet.common.topology.Host
import fleet.common.topology.parseToFileAddress
import fleet.plugins.javascript.common.node.TypeScriptCompiler
import fleet.plugins.javascript.common.node.withNodeJSReferenceName
import fleet.toolchain.protocol.ToolchainDescription

internal fun typeScriptCompilerToolchains(host: Host, compilers: List<TypeScriptCompiler>): List<ToolchainDescription> =
  mutableListOf<ToolchainDescription>().apply {
    for (compiler in compilers) {
      // Unlike the interpreter list, there is no existence check here, so a parsed path to a
      // missing file still yields an entry.
      val fileAddress = host.fs.parseToFileAddress(compiler.path).getOrNull() ?: continue
      // No version is passed, and the name falls back to the path when the compiler has none.
      add(ToolchainDescription(
        address = fileAddress,
        name = compiler.name ?: compiler.path,
        staticProperties = ToolchainDescription.emptyProperties.withNodeJSReferenceName(compiler.path))
      )
    }
  }
