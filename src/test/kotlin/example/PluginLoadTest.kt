/*
 * Loads the plug-in and reads the entity store to check which contributions it registered: run
 * launchers, debug support, output processors, test-node replacers, the project configurator,
 * elevated-permission settings, toolchains and on-save tools.
 */
package example

import com.jetbrains.rhizomedb.db
import fleet.common.run.api.DebugSupportEntity
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.plugins.smartMode.workspace.ProjectRootSettingsWorkerEntity
import fleet.protocol.run.TaskType
import fleet.toolchain.workspace.api.ToolchainEntity
import fleet.workspace.code.formatter.ReformatOnSaveToolEntity
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.test.TestNodeReplacerEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PluginLoadTest {
  @Test
  fun `loading the plug-in registers every contribution`() {
    Editor.loadPlugin()
    // This list fixes the expected order, and sorting each result by it makes the check ignore
    // registration order while still catching missing, extra or duplicated types.
    val all = listOf("nodejs", "npm", "browser", "nodejs-attach", "jest", "vitest", "mocha").map(::TaskType)
    assertEquals(all, db.all(RunTaskLauncher::class).map { it.type }.sortedBy { all.indexOf(it) })
    assertEquals(all, db.all(DebugSupportEntity::class).map { it.type }.sortedBy { all.indexOf(it) })
    // nodejs-attach has no output processor, so it is left out of this list.
    val processed = listOf("nodejs", "npm", "browser", "jest", "vitest", "mocha").map(::TaskType)
    assertEquals(processed, db.all(RunTaskOutputProcessor::class).map { it.type }.sortedBy { all.indexOf(it) })
    // drop(3) leaves jest, vitest and mocha, the only types that have test-node replacers.
    assertEquals(processed.drop(3), db.all(TestNodeReplacerEntity::class).map { it.type }.sortedBy { all.indexOf(it) })
    assertEquals(JAVASCRIPT_CONFIGURATOR_ID, db.all(ProjectConfiguratorEntity::class).single().id)
    assertEquals(
      setOf("eslint.mode", "eslint.glob", "stylelint.mode", "stylelint.glob", "typescript.autoRecompile", "typescript.nodeOptions"),
      db.all(ProjectRootSettingsWorkerEntity::class).single().elevatedPermissionSettings,
    )
    // Unlike the lists above, toolchains are compared in the order they were registered, since the
    // store keeps insertion order.
    assertEquals(listOf("nodejs", "typescript", "npm", "yarn", "pnpm", "ESLint", "StyleLint"), db.all(ToolchainEntity::class).map { it.key.id })
    assertEquals(listOf("ESLint-OnSave", "StyleLint-OnSave"), db.all(ReformatOnSaveToolEntity::class).map { it.name })
  }
}
