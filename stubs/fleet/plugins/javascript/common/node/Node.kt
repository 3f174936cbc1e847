// Stand-in for the JS plug-in's Node.js module (fleet.plugins.javascript.common.node): toolchain keys and node / package lookups
// done for real on this machine (PATH search, node_modules walk up the folders, `node --version`).
package fleet.plugins.javascript.common.node

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.parent
import fleet.api.toNioPath
import fleet.common.FsService
import fleet.common.topology.Host
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.protocol.ToolchainProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

val NODEJS_TOOLCHAIN_KEY = ToolchainKey("nodejs")
val NPM_TOOLCHAIN_KEY = ToolchainKey("npm")
val YARN_TOOLCHAIN_KEY = ToolchainKey("yarn")
val PNPM_TOOLCHAIN_KEY = ToolchainKey("pnpm")
val TYPESCRIPT_TOOLCHAIN_KEY = ToolchainKey("typescript")

class NodeInterpreter(val path: String, val name: String?)

class TypeScriptCompiler(val path: String, val name: String?)

fun getNodeExecutable(toolchain: ToolchainDescription): ProtocolPath = toolchain.fileAddress.path

fun ToolchainProperties.withNodeJSReferenceName(path: String): ToolchainProperties = assoc("nodejs.referenceName", path)

/** node_modules/[packageName] in this folder or the nearest folder above that has it. */
fun FileAddress.findNodeModulesPackage(packageName: String): FileAddress? =
  generateSequence(this) { it.parent() }
    .map { FileAddress(hostId, it.path.child("node_modules").child(packageName)) }
    .firstOrNull { Files.isDirectory(it.path.toNioPath()) }

fun resolveExecutableFromNodeModules(fs: FsService, projectDir: FileAddress, relativePath: String): ProtocolPath? =
  generateSequence(projectDir.path) { it.parent() }.map { it.child("node_modules").child(relativePath) }.firstOrNull { fs.exists(it) }

fun resolveExecutableRelativeToNode(fs: FsService, nodeToolchain: ToolchainDescription, name: String): ProtocolPath? =
  getNodeExecutable(nodeToolchain).parent()?.child(name)?.takeIf { fs.exists(it) }

/** What `node --version` prints for the node at [address]. */
suspend fun findNodeVersion(address: FileAddress): String? = withContext(Dispatchers.IO) {
  runCatching {
    val process = ProcessBuilder(address.path.joinToString(), "--version").redirectErrorStream(true).start()
    val text = process.inputStream.bufferedReader().readText().trim()
    text.takeIf { process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 }
  }.getOrNull()
}

/** The executable on the PATH of [environment] (else of this process), and on Windows in the browser's program folder. */
fun Host.detectCommonSystemExecutable(name: String, environment: Map<String, String>, dirOnWindows: String?): ProtocolPath? {
  val path = environment["PATH"] ?: System.getenv("PATH") ?: ""
  val windowsDirs = if (os.isWindows && dirOnWindows != null) {
    listOfNotNull(System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"), System.getenv("LOCALAPPDATA")).map { "$it\\$dirOnWindows" }
  }
  else emptyList()
  return (path.split(File.pathSeparator) + windowsDirs).filter { it.isNotBlank() }
    .map { File(it, name) }.firstOrNull { it.isFile && it.canExecute() }?.let { ProtocolPath.of(it.path) }
}
