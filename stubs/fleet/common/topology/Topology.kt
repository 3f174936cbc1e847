// Stand-in for the editor's host topology (fleet.common.topology): this machine as the one host, and services.
package fleet.common.topology

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.ExecService
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.rpcResult

class HostFs(val os: Os, val fs: FsApi, val userHome: FileAddress)

class Host(val hostId: HostId, val os: Os, val exec: ExecService, val fs: HostFs) {
  companion object {
    val local: Host = HostId("local").let { id ->
      Host(id, Os.local(), ExecService(Os.local()), HostFs(Os.local(), FsApi(Os.local()), FileAddress(id, ProtocolPath.of(System.getProperty("user.home")))))
    }

    /**
     * Only the local host resolves in this stub, and any other id gives null, whereas Fleet also
     * resolves the hosts of remote workspaces.
     */
    fun lookup(hostId: HostId): Host? = local.takeIf { it.hostId == hostId }
  }
}

fun HostFs.parseToFileAddress(path: String): RpcResult<FileAddress> = rpcResult {
  require(ProtocolPath.isAbsolutePath(path)) { "Not an absolute path: $path" }
  FileAddress(userHome.hostId, ProtocolPath.of(path))
}

open class ServiceEntity : BaseEntity(ServiceEntity::class) {
  var provider: String by Attribute("")
}
