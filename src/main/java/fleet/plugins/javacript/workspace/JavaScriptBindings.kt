/*
 * Binds toolchains to JavaScript by registering every media type in jsLikeMediaTypes on the
 * builder and attaching the JavaScript configurator id.
 */
package fleet.plugins.javacript.workspace

import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.javascript.common.jsLikeMediaTypes
import fleet.toolchain.workspace.api.ToolchainBindingBuilder

/**
 * Being a function object, it is applied simply by calling it with a builder.
 */
internal object JavaScriptBindings : (ToolchainBindingBuilder) -> Unit {
  override fun invoke(bindToolchain: ToolchainBindingBuilder) {
    jsLikeMediaTypes.forEach { bindToolchain.mediaType(it) }
    bindToolchain.configurator(JAVASCRIPT_CONFIGURATOR_ID)
  }
}
