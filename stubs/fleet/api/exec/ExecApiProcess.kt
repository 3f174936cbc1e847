// Stand-in for the editor's handle of a running process (fleet.api.exec): its output channels, pid, end and kill.
package fleet.api.exec

import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel

class ExecApiProcess(
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val pid: Int? = null,
  /** Completes with the exit code. */
  val termination: Deferred<Int> = CompletableDeferred(),
  private val kill: () -> Unit = {},
) {
  fun destroy() = kill()
}
