/*
 * Finds the ready JS service for this project root inside a durable block and sends its Node
 * interpreters, converted to toolchain descriptions, into the producer channel. Nothing is sent
 * when no ready service is found.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.tryWithCondition
import fleet.rpc.client.durable
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.channels.ProducerScope

context(SharedProjectRootEntity)
internal suspend fun InterpreterProducer(scope: ProducerScope<List<ToolchainDescription>>): Unit {
    durable {
        findReadyJsService()?.let { service ->
            // Runs only while the service entity still exists
            tryWithCondition({ service.exists() }) {
                // The non-null assertion throws if no host matches the root's host id; the
                // sequence is materialized into a list before sending.
                scope.send(interpreterToolchains(Host.lookup(fileAddress.hostId)!!, service.nodeInterpreters()).toList())
            }
        }
    }
}
