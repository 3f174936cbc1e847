/*
 * Attaches the JavaScript configurator and limits the binding with a condition read from the
 * project root's IS_TYPESCRIPT_PROJECT metadata.
 */
package fleet.plugins.javacript.workspace

import fleet.common.project.lookupMeta
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.toolchain.workspace.api.ToolchainBindingBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object TypeScriptProjectCondition : (ToolchainBindingBuilder) -> Unit {
  override fun invoke(bindToolchain: ToolchainBindingBuilder) {
    bindToolchain.configurator(JAVASCRIPT_CONFIGURATOR_ID)
    // With a root, the condition holds only for a JSON primitive parsing as boolean true; a
    // missing value, a non-primitive or a string like "yes" gives false. Without a root it always
    // passes.
    bindToolchain.condition { sharedProjectRootEntity, _ ->
      if (sharedProjectRootEntity != null)
        (sharedProjectRootEntity.lookupMeta("IS_TYPESCRIPT_PROJECT")?.actualValue as? JsonPrimitive)?.booleanOrNull == true
      else
        true
    }
  }
}
