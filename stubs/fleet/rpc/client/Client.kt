// Stand-in for the editor's RPC client (fleet.rpc.client): all calls are local here, so a durable block runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class RpcClientException(message: String) : RuntimeException(message)

suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T = coroutineScope { block() }
