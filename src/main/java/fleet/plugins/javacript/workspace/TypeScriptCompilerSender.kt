/*
 * Sends the TypeScript compilers that the given service reports for this root's id into the
 * enclosing producer scope, guarded by the service entity still existing.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.tryWithCondition
import fleet.plugins.javascript.common.FleetJSService
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.channels.ProducerScope

context(SharedProjectRootEntity, ProducerScope<List<ToolchainDescription>>)
internal suspend fun typeScriptCompilerSender(service: FleetJSService) {
    tryWithCondition({ service.exists() }) {
        // The non-null assertion throws when no host matches the root's host id.
        send(typeScriptCompilerToolchains(Host.lookup(fileAddress.hostId)!!, service.typeScriptCompilers(this@SharedProjectRootEntity.id)))
    }
}
