// Stand-in for the editor's file and process API (fleet.api): real files through java.nio, real processes, the local host only.
package fleet.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking
import java.io.File
import kotlin.concurrent.thread
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

enum class Os {
  Windows, Macos, Linux;

  companion object {
    fun local(): Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> Macos
        else -> Linux
      }
    }
  }
}

val Os.isWindows: Boolean get() = this == Os.Windows
val Os.isUnix: Boolean get() = this != Os.Windows
fun Os.isMacos(): Boolean = this == Os.Macos
val Os.pathSeparator: String get() = if (isWindows) ";" else ":"

data class HostId(val id: String)

data class ProtocolPath(private val value: String) {
  fun joinToString(): String = value
  fun parent(): ProtocolPath? = Paths.get(value).parent?.let { ProtocolPath(it.toString()) }
  fun child(name: String): ProtocolPath = ProtocolPath(Paths.get(value).resolve(name).toString())
  override fun toString(): String = value

  companion object {
    fun of(path: String): ProtocolPath = ProtocolPath(Paths.get(path).normalize().toString())
    fun of(path: String, os: Os): ProtocolPath = of(path)
    fun isAbsolutePath(path: String): Boolean = Paths.get(path).isAbsolute
  }
}

fun ProtocolPath.toNioPath(): Path = Paths.get(joinToString())

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

fun FileAddress.child(vararg names: String): FileAddress = FileAddress(hostId, names.fold(path) { p, n -> p.child(n) })
fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }
fun FileAddress.resolveChild(relativePath: String): FileAddress = FileAddress(hostId, ProtocolPath.of(path.toNioPath().resolve(relativePath).toString()))

/** The directories of the set that lie inside no other directory of the set. */
fun rootDirectories(directories: Set<FileAddress>): Set<FileAddress> =
  directories.filter { d -> directories.none { o -> o != d && o.hostId == d.hostId && d.path.toNioPath().startsWith(o.path.toNioPath()) } }.toSet()

sealed class RpcResult<out T> {
  data class Success<T>(val value: T) : RpcResult<T>()
  data class Failure(val error: Throwable) : RpcResult<Nothing>()

  fun getOrNull(): T? = (this as? Success)?.value
}

fun <T> RpcResult<T>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw error
}

fun <T> rpcResult(block: () -> T): RpcResult<T> = try {
  RpcResult.Success(block())
}
catch (e: Exception) {
  RpcResult.Failure(e)
}

class FsApi(val os: Os) {
  fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit> = rpcResult { Files.createDirectories(path.toNioPath()); Unit }

  fun delete(path: ProtocolPath, recursively: Boolean): RpcResult<Unit> = rpcResult {
    val file = path.toNioPath().toFile()
    if (!(if (recursively) file.deleteRecursively() else file.delete())) error("Cannot delete $path")
  }
}

fun FsApi.exists(path: ProtocolPath): Boolean = Files.exists(path.toNioPath())

fun FsApi.readFile(path: ProtocolPath): RpcResult<ByteArray> = rpcResult { Files.readAllBytes(path.toNioPath()) }

enum class ServiceStatus { Starting, Ready }

fun ServiceStatus.isReadyForRequests(): Boolean = this == ServiceStatus.Ready

enum class ProcessStatus { Run, Sleep, Stop, Dead }

class RemoteProcess(val pid: Int, val name: String, val status: ProcessStatus, val children: List<RemoteProcess>?)

class ExecHandle(val exitCode: Deferred<Int>)

/** Reads the channel to its end. */
suspend fun ReceiveChannel<ByteArray>.readAllBytes(): ByteArray =
  ByteArrayOutputStream().also { out -> for (bytes in this) out.write(bytes) }.toByteArray()

/** Runs real processes on this machine. */
class ExecService(val os: Os) {
  fun exec(command: String, args: List<String>, workingDir: String, channel: SendChannel<ByteArray>? = null): RpcResult<ExecHandle> = rpcResult {
    val process = ProcessBuilder(listOf(command) + args).directory(File(workingDir)).redirectErrorStream(true).start()
    val exitCode = CompletableDeferred<Int>()
    thread(isDaemon = true) {
      process.inputStream.use { input ->
        val buffer = ByteArray(8192)
        while (true) {
          val n = input.read(buffer)
          if (n < 0) break
          channel?.trySendBlocking(buffer.copyOf(n))
        }
      }
      channel?.close()
      exitCode.complete(process.waitFor())
    }
    ExecHandle(exitCode)
  }

  /** The process table entry of [pid] with its children, or null once the process is gone. */
  fun getProcessInfo(pid: Int): RemoteProcess? {
    val handle = ProcessHandle.of(pid.toLong()).orElse(null) ?: return null
    val stat = runCatching { File("/proc/$pid/stat").readText() }.getOrNull()
    val status = when (stat?.substringAfterLast(')')?.trim()?.firstOrNull()) {
      null -> if (handle.isAlive) ProcessStatus.Run else ProcessStatus.Dead
      'R' -> ProcessStatus.Run
      'T', 't' -> ProcessStatus.Stop
      'Z', 'X' -> ProcessStatus.Dead
      else -> ProcessStatus.Sleep
    }
    val name = stat?.substringAfter('(')?.substringBeforeLast(')') ?: handle.info().command().orElse("")
    return RemoteProcess(pid, name, status, handle.children().toList().mapNotNull { getProcessInfo(it.pid().toInt()) })
  }
}

fun ExecService.getEnvironment(): Map<String, String> = System.getenv()
