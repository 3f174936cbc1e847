/*
 * Toolchain binding that attaches the JavaScript configurator id to a builder, usable directly as
 * a function of that builder.
 */
package fleet.plugins.javacript.workspace

import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.toolchain.workspace.api.ToolchainBindingBuilder

internal object PackageToolchainBinding : (ToolchainBindingBuilder) -> Unit {
  override fun invoke(builder: ToolchainBindingBuilder) {
    builder.configurator(JAVASCRIPT_CONFIGURATOR_ID)
  }
}
