/*
 * Implements a predicate over a shared project root and host that reports whether the held
 * external reformat tool is configurable there; the host id is never read.
 */
package fleet.plugins.javacript.workspace

import fleet.api.HostId
import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.code.formatter.isConfigurable
import fleet.common.fs.SharedProjectRootEntity

class JsToolToolchainConfigurable(val tool: ExternalReformatTool): (SharedProjectRootEntity?, HostId) -> Boolean {
  override fun invoke(sharedProjectRootEntity: SharedProjectRootEntity?, hostId: HostId): Boolean {
    // A null project root yields false; otherwise the answer comes from isConfigurable for this
    // tool and the root's file address.
    return sharedProjectRootEntity?.let { isConfigurable(tool = tool, it.fileAddress)  } ?: false
  }
}
