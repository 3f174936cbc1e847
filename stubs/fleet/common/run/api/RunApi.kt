// Stand-in for the editor's run model (fleet.common.run.api): run nodes, debug supports, task decoding and the toolchains of a run.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.db
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.FileAddress
import fleet.api.toNioPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.workspace.api.ToolchainEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

enum class RunNodeStatus { RUNNING, FINISHED, STOPPED, FAILED }

class RunNodeEntity : BaseEntity(RunNodeEntity::class) {
  var title: String by Attribute("")
  var status: RunNodeStatus by Attribute(RunNodeStatus.RUNNING)
}

fun SharedChangeScope.RunNodeEntity(title: String): RunNodeEntity = new(RunNodeEntity::class) { this.title = title }

class DebugSupportEntity : BaseEntity(DebugSupportEntity::class) {
  var type: TaskType by Attribute(TaskType(""))
}

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }

val RunTask.debug: Boolean get() = debugMode

inline fun <reified T> RunTask.configuration(): T = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<T>(task)

private fun SharedProjectRootEntity.contains(address: FileAddress): Boolean =
  fileAddress.hostId == address.hostId && address.path.toNioPath().startsWith(fileAddress.path.toNioPath())

/** The innermost project root that holds the task's working directory. */
private fun RunTask.projectRoot(): SharedProjectRootEntity? =
  db.all(SharedProjectRootEntity::class).filter { it.contains(workingDir) }.maxByOrNull { it.fileAddress.path.toNioPath().nameCount }

fun RunTask.projectDir(): FileAddress? = projectRoot()?.fileAddress

/**
 * The first toolchain of [key] that the workspace offers in the task's project root; from a workspace folder that
 * lies in no project root, the first one offered in the project roots inside it.
 */
fun getToolchainDescription(runTask: RunTask, key: ToolchainKey): ToolchainDescription? {
  val roots = runTask.projectRoot()?.let(::listOf) ?: db.all(SharedProjectRootEntity::class)
    .filter { it.fileAddress.hostId == runTask.workingDir.hostId && it.fileAddress.path.toNioPath().startsWith(runTask.workingDir.path.toNioPath()) }
    .sortedBy { it.fileAddress.path.toNioPath() }
  val toolchains = db.all(ToolchainEntity::class).filter { it.key == key }
  return roots.firstNotNullOfOrNull { root -> toolchains.firstNotNullOfOrNull { it.offered[root]?.firstOrNull() } }
}
