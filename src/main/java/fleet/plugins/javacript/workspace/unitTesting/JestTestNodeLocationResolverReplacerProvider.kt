/*
 * Exposes the Jest replacer through a no-argument function returning the same singleton every
 * call.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.workspace.run.api.test.TestNodeReplacer

internal object JestTestNodeLocationResolverReplacerProvider : () -> TestNodeReplacer {
  override fun invoke(): TestNodeReplacer {
    return JestTestNodeLocationResolverReplacer
  }
}
