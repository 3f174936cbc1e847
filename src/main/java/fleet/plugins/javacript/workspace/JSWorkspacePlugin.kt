/*
 * Defines the JavaScript workspace plugin. Its load step registers Node and unit-test launchers,
 * test node resolvers, the project configurator, the JavaScript toolchain, and on-save reformat
 * tools and toolchains for ESLint and StyleLint.
 */
package fleet.plugins.javacript.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.javacript.workspace.unitTesting.createTestNodeResolvers
import fleet.plugins.javacript.workspace.unitTesting.createUnitTestLaunchers
import fleet.plugins.javascript.common.formatting.esLint
import fleet.plugins.javascript.common.formatting.styleLint
import fleet.workspace.code.formatter.registerReformatOnSaveTool

class JSWorkspacePlugin : Plugin<Unit> {

  override val key: Plugin.Key<Unit> = JSWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createNodeLaunchers()
    createTestNodeResolvers()
    createUnitTestLaunchers()
    registerJavaScriptProjectConfigurator()
    javascriptToolchain()
    registerReformatOnSaveTool(esLint, "ESLint-OnSave")
    registerReformatOnSaveTool(styleLint, "StyleLint-OnSave")
    jsToolToolchain(esLint)
    jsToolToolchain(styleLint)
  }

  /**
   * The companion object serves as the plugin's key, so every instance reports the same key.
   */
  companion object : Plugin.Key<Unit>

}
