/*
 * Registers one test-node replacer entity for each of the Jest, Vitest and Mocha task types, so
 * that each runner's test nodes can be matched across runs.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.javascript.protocol.JestTask
import fleet.javascript.protocol.MochaTask
import fleet.javascript.protocol.VitestTask
import fleet.kernel.plugins.ContributionScope
import fleet.workspace.run.api.test.TestNodeReplacerEntity

/**
 * Gives the test nodes of Jest, Vitest and Mocha runs their run-independent identifiers.
 */
fun ContributionScope.createTestNodeResolvers() {
  // Each block ties a task type to a provider object, and calling that provider yields the
  // replacer for nodes of that type's runs.
  new(TestNodeReplacerEntity::class) {
    type = JestTask.TYPE
    provider = JestTestNodeLocationResolverReplacerProvider
  }
  new(TestNodeReplacerEntity::class) {
    type = VitestTask.TYPE
    provider = VitestTestNodeLocationResolverReplacerProvider
  }
  new(TestNodeReplacerEntity::class) {
    type = MochaTask.TYPE
    provider = MochaTestNodeLocationResolverReplacerProvider
  }
}
