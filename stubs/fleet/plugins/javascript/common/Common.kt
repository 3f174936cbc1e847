// Stand-in for the JS plug-in's common module (fleet.plugins.javascript.common): ids, settings keys, test payloads and the JS service.
package fleet.plugins.javascript.common

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.db
import fleet.api.toNioPath
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.test.TestMetadataKey
import fleet.common.topology.ServiceEntity
import fleet.plugins.javascript.common.node.NodeInterpreter
import fleet.plugins.javascript.common.node.TypeScriptCompiler
import fleet.plugins.javascript.common.node.findNodeModulesPackage
import kotlinx.serialization.Serializable
import java.io.File
import java.nio.file.Files

val JAVASCRIPT_CONFIGURATOR_ID = ConfiguratorId("javascript")

val jsLikeMediaTypes: List<String> = listOf("text/javascript", "text/jsx", "text/typescript", "text/tsx", "application/json")

class SettingsKey(val key: String)

val typeScriptAutoRecompileKey = SettingsKey("typescript.autoRecompile")
val typeScriptNodeOptionsKey = SettingsKey("typescript.nodeOptions")

@Serializable
data class JsTestEventPayload(val fileName: String, val name: String, val parents: List<String> = emptyList()) {
  companion object {
    val KEY = TestMetadataKey<JsTestEventPayload>("JsTestEventPayload")
  }
}

fun JsTestEventPayload.getFullName(): String = (parents + name).joinToString(" ")

/** Takes off the enclosing quotes and resolves backslash escapes: `'it\'s'` gives `it's`. */
fun String.unquoteAndUnescapeString(): String {
  val body = if (length >= 2 && first() in "'\"`" && last() == first()) substring(1, length - 1) else this
  return buildString {
    var escaped = false
    for (c in body) {
      when {
        escaped -> { append(when (c) { 'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; else -> c }); escaped = false }
        c == '\\' -> escaped = true
        else -> append(c)
      }
    }
  }
}

class NodePackageInfo(val presentableName: String, val referenceName: String)

/** The JS service of a project root: finds Node.js, TypeScript and local packages on this machine. */
class FleetJSService : ServiceEntity() {
  var root: SharedProjectRootEntity? by Attribute(null)

  private fun rootOf(projectRootId: String) = db.all(SharedProjectRootEntity::class).firstOrNull { it.id == projectRootId }

  /** The package from the project's node_modules, with its version. */
  fun detectLocalNodePackages(projectRootId: String, packageName: String): List<NodePackageInfo> {
    val dir = rootOf(projectRootId)?.fileAddress?.findNodeModulesPackage(packageName) ?: return emptyList()
    val version = runCatching { Regex("\"version\"\\s*:\\s*\"([^\"]+)\"").find(Files.readString(dir.path.toNioPath().resolve("package.json")))?.groupValues?.get(1) }.getOrNull()
    return listOf(NodePackageInfo("$packageName ${version ?: ""}".trim(), dir.path.joinToString()))
  }

  /** Each `node` on PATH. */
  fun nodeInterpreters(): List<NodeInterpreter> =
    (System.getenv("PATH") ?: "").split(File.pathSeparator).filter { it.isNotBlank() }
      .map { File(it, "node") }.filter { it.canExecute() }.map { it.canonicalPath }.distinct()
      .map { NodeInterpreter(it, null) }

  /** The TypeScript compiler of the project's node_modules. */
  fun typeScriptCompilers(projectRootId: String): List<TypeScriptCompiler> {
    val dir = rootOf(projectRootId)?.fileAddress?.findNodeModulesPackage("typescript") ?: return emptyList()
    return listOf(TypeScriptCompiler(dir.path.child("bin").child("tsc").joinToString(), "TypeScript (${dir.path.joinToString()})"))
  }
}
