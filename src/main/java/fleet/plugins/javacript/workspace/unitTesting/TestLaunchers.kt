/*
 * Registers, for each of the Jest, Vitest and Mocha task types, a command launcher, a debug
 * support entity and a messages processor, each created with `new` and keyed by that task's TYPE
 * constant.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.common.run.api.DebugSupportEntity
import fleet.javascript.protocol.JestTask
import fleet.javascript.protocol.MochaTask
import fleet.javascript.protocol.VitestTask
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.createUnitTestLaunchers() {
  new(JestCommandLauncher::class) {
    type = JestTask.TYPE
  }
  new(VitestCommandLauncher::class) {
    type = VitestTask.TYPE
  }
  new(MochaCommandLauncher::class) {
    type = MochaTask.TYPE
  }

  // The three DebugSupportEntity instances share one class and differ only in their type field.
  new(DebugSupportEntity::class) {
    type = JestTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = VitestTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = MochaTask.TYPE
  }
  new(JestMessagesProcessor::class) {
    type = JestTask.TYPE
  }
  new(VitestMessagesProcessor::class) {
    type = VitestTask.TYPE
  }
  new(MochaMessagesProcessor::class) {
    type = MochaTask.TYPE
  }
}
