package fleet.plugins.javacript.workspace

import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.Match
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.NPM_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.PNPM_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.TYPESCRIPT_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.YARN_TOOLCHAIN_KEY
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.workspace.api.registerToolchain
import kotlinx.coroutines.flow.map

/**
 * Node.js interpreters, TypeScript compilers (in TypeScript projects only) and the npm, yarn and
 * pnpm package managers, found from the project's node_modules or beside the Node.js toolchain.
 */
fun ContributionScope.javascriptToolchain() {
  registerToolchain(NODEJS_TOOLCHAIN_KEY, JavaScriptBindings) { root -> with(root) { InterpreterProducer(this@registerToolchain) } }
  registerToolchain(TYPESCRIPT_TOOLCHAIN_KEY, TypeScriptProjectCondition) { root -> sendTypeScriptToolchains(root) }
  for ((key, name) in listOf(NPM_TOOLCHAIN_KEY to "npm", YARN_TOOLCHAIN_KEY to "yarn", PNPM_TOOLCHAIN_KEY to "pnpm")) {
    registerToolchain(key, PackageToolchainBinding) { root ->
      val host = Host.lookup(root.fileAddress.hostId) ?: return@registerToolchain
      val nodeToolchain = queryAsFlow(PackageToolchainDescriptionProvider(host)).map { Match(it) }
      // The .cmd form first: on Windows it stands beside node with the shell script, and one per folder is kept.
      PackageToolchainFlow(nodeToolchain, host.fs.fs, root, ".bin/$name.cmd", ".bin/$name", setOf("$name.cmd", name), name).collect { send(it) }
    }
  }
}

/** The tool's packages from the project's node_modules, where the project configures the tool. */
fun ContributionScope.jsToolToolchain(tool: ExternalReformatTool) {
  registerToolchain(ToolchainKey(tool.name), { binding ->
    binding.configurator(JAVASCRIPT_CONFIGURATOR_ID)
    binding.condition(JsToolToolchainConfigurable(tool))
  }) { root -> produceJsToolToolchains(root, tool) }
}
