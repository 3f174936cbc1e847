// Stand-in for the editor's toolchain lookup by host (fleet.toolchain.common.api).
package fleet.toolchain.common.api

import com.jetbrains.rhizomedb.db
import fleet.api.HostId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.workspace.api.ToolchainEntity

/** The first toolchain of [key] offered on the host. */
fun getToolchainDescription(hostId: HostId, key: ToolchainKey): ToolchainDescription? =
  db.all(ToolchainEntity::class).filter { it.key == key }
    .firstNotNullOfOrNull { toolchain -> toolchain.offered.entries.firstOrNull { it.key.fileAddress.hostId == hostId && it.value.isNotEmpty() }?.value?.first() }
