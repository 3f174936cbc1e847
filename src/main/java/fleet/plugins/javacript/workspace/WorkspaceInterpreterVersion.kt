/*
 * Returns a suspend lambda, runnable in any coroutine scope, that looks up the Node version at
 * addr.
 */
package fleet.plugins.javacript.workspace

import fleet.api.FileAddress
import fleet.plugins.javascript.common.node.findNodeVersion
import kotlinx.coroutines.CoroutineScope

internal fun workspaceInterpreterVersion(
  addr: FileAddress,
): suspend CoroutineScope.() -> String? = { findNodeVersion(addr) }
