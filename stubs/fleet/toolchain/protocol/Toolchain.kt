// Stand-in for the editor's toolchain protocol (fleet.toolchain.protocol): what a toolchain offers and its key.
package fleet.toolchain.protocol

import fleet.api.FileAddress
import kotlinx.coroutines.CoroutineScope

data class ToolchainKey(val id: String)

class ToolchainProperties(val entries: Map<String, String>) {
  fun assoc(key: String, value: String): ToolchainProperties = ToolchainProperties(entries + (key to value))
}

class ToolchainDescription(
  address: FileAddress,
  val name: String,
  val staticProperties: ToolchainProperties = emptyProperties,
  /** Works out the toolchain's version when asked. */
  val version: (suspend CoroutineScope.() -> String?)? = null,
) {
  val fileAddress: FileAddress = address

  companion object {
    val emptyProperties = ToolchainProperties(emptyMap())
  }
}
