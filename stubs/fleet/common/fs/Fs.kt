// Stand-in for the editor's workspace model (fleet.common.fs): workspace and project roots, configurators, file and exec services.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.ExecService
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.ServiceStatus
import fleet.common.topology.Host
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.ConcurrentHashMap

data class ConfiguratorId(val id: String)

/** A file name pattern, in glob syntax. */
data class Pattern(val glob: String)

class SharedWorkspaceRootEntity : BaseEntity(SharedWorkspaceRootEntity::class) {
  var fileAddress: FileAddress by Attribute(FileAddress(Host.local.hostId, fleet.api.ProtocolPath.of("/")))
}

class SharedConfiguratorEntity : BaseEntity(SharedConfiguratorEntity::class)

class ProjectMeta(val actualValue: JsonElement, val configuratorId: ConfiguratorId)

class SharedProjectRootEntity : BaseEntity(SharedProjectRootEntity::class) {
  var fileAddress: FileAddress by Attribute(FileAddress(Host.local.hostId, fleet.api.ProtocolPath.of("/")))
  var configuratorId: ConfiguratorId? by Attribute(null)
  val id: String get() = "root-$eid"
  val meta = ConcurrentHashMap<String, ProjectMeta>()
}

class ProjectRootService(val provider: String)

class SharedProjectRootStatusEntity : BaseEntity(SharedProjectRootStatusEntity::class) {
  var root: SharedProjectRootEntity? by Attribute(null)
  var status: ServiceStatus by Attribute(ServiceStatus.Starting)
  var projectRootService: ProjectRootService by Attribute(ProjectRootService(""))
}

fun fsService(address: FileAddress): FsApi? = Host.lookup(address.hostId)?.fs?.fs

fun execService(address: FileAddress): ExecService? = Host.lookup(address.hostId)?.exec
