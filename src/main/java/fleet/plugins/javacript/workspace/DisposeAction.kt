/*
 * Runs the given suspend dispose callback and ignores the coroutine scope passed in.
 */
package fleet.plugins.javacript.workspace

import kotlinx.coroutines.CoroutineScope

internal class DisposeAction(
  private val onDispose: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    onDispose()
  }
}
