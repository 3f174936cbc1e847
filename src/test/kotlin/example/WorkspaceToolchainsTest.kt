/*
 * Checks how the JavaScript support turns workspace folders into project roots and which
 * toolchains it offers each root. Opening the fixture workspace must yield one root per project
 * folder, each with a TypeScript meta flag and the executables that were found. The TypeScript
 * condition must accept only roots whose flag is true. Collecting toolchains for a root with two
 * ready JS services must throw.
 */
package example

import com.jetbrains.rhizomedb.db
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.ServiceStatus
import fleet.common.fs.ProjectRootService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.project.setMeta
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.plugins.javacript.workspace.IS_TYPESCRIPT_PROJECT
import fleet.plugins.javacript.workspace.TypeScriptProjectCondition
import fleet.plugins.javascript.common.FleetJSService
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.toolchain.workspace.api.ToolchainBindingBuilder
import fleet.toolchain.workspace.api.ToolchainEntity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files

class WorkspaceToolchainsTest {
  /**
   * Looks up the toolchain by key and returns what it offers for root, and the !! fails the test
   * when the root has no entry.
   */
  private fun offered(root: SharedProjectRootEntity, key: String) =
    db.all(ToolchainEntity::class).single { it.key.id == key }.offered[root]!!

  /**
   * Maps each offer to its file path as a string.
   */
  private fun paths(root: SharedProjectRootEntity, key: String) = offered(root, key).map { it.fileAddress.path.joinToString() }

  @Test
  fun `open makes a root per project folder with its meta and toolchains`() = runBlocking {
    val dir = File("src/test/fixtures/workspace").canonicalPath
    // Roots are keyed by folder name, so here the keys are app and lib.
    val roots = Editor.open(File(dir)).associateBy { File(it.fileAddress.path.joinToString()).name }
    val app = roots.getValue("app")
    val lib = roots.getValue("lib")
    assertEquals(setOf("app", "lib"), roots.keys)
    // The meta of app is true and that of lib is false, and an unset meta gives null, which fails
    // the check.
    assertEquals(listOf(JsonPrimitive(true), JsonPrimitive(false)), listOf(app, lib).map { it.meta[IS_TYPESCRIPT_PROJECT]?.actualValue })
    for (root in listOf(app, lib)) {
      val node = offered(root, "nodejs").first()
      // Runs the offered node with --version, whose output the offer's version function must
      // repeat exactly.
      val version = ProcessBuilder(node.fileAddress.path.joinToString(), "--version").start().inputStream.reader().readText().trim()
      assertEquals(version, node.version!!(this))
      // npm is expected in the same folder as the node binary.
      assertEquals(listOf(File(node.fileAddress.path.joinToString()).resolveSibling("npm").path), paths(root, "npm"))
    }
    // Only app offers TypeScript, and it is found in app's own node_modules.
    assertEquals(listOf("$dir/app/node_modules/typescript/bin/tsc"), paths(app, "typescript"))
    assertEquals("$dir/app/node_modules/.bin/yarn", paths(app, "yarn").first())
    // Offer names begin with the executable's name, as in "eslint …", and substringBefore keeps
    // just that word.
    assertEquals(listOf("eslint", "stylelint"), listOf("ESLint", "StyleLint").map { offered(app, it).single().name.substringBefore(' ') })
    // lib offers no TypeScript, ESLint or StyleLint at all.
    assertEquals(emptyList<String>(), listOf("typescript", "ESLint", "StyleLint").flatMap { paths(lib, it) })
  }

  @Test
  fun `TypeScript compilers are offered where the meta is true only`() {
    // Applying TypeScriptProjectCondition to a fresh builder must add exactly one condition, which
    // is then called directly.
    val condition = ToolchainBindingBuilder().also(TypeScriptProjectCondition).conditions.single()
    // Builds three roots: one with the meta true, one with it false, and one with no meta at all.
    val roots = listOf(true, false, null).map { value ->
      SharedProjectRootEntity().apply { value?.let { setMeta(IS_TYPESCRIPT_PROJECT, JsonPrimitive(it), JAVASCRIPT_CONFIGURATOR_ID) } }
    }
    // Only the true meta passes, and a missing meta counts as false.
    assertEquals(listOf(true, false, false), roots.map { condition(it, it.fileAddress.hostId) })
  }

  @Test
  fun `a root with two ready JS services is refused`() {
    Editor.loadPlugin()
    val root = runBlocking {
      change {
        new(SharedProjectRootEntity::class) {
          fileAddress = FileAddress(Host.local.hostId, ProtocolPath.of(Files.createTempDirectory("two-services").toString()))
          configuratorId = JAVASCRIPT_CONFIGURATOR_ID
        }.also { root ->
          repeat(2) { i ->
            val service = new(FleetJSService::class) { provider = "js-$i-${root.id}"; this.root = root }
            // Each of the two services gets a Ready status on the same root, so the root ends up
            // with two ready JS services.
            new(SharedProjectRootStatusEntity::class) {
              this.root = root
              status = ServiceStatus.Ready
              projectRootService = ProjectRootService(service.provider)
            }
          }
        }
      }
    }
    val error = assertThrows<IllegalArgumentException> { runBlocking { Editor.collectToolchains(root) } }
    // The message matches the one Kotlin's single { } throws when more than one element matches,
    // so the refusal comes from looking up the root's one service.
    assertEquals(true, error.message!!.startsWith("Collection contains more than one matching element"))
  }
}
