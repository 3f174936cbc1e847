// Stand-in for the editor's toolchain registry (fleet.toolchain.workspace.api): registered toolchains, their bindings and offers.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.ContributionScope
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import kotlinx.coroutines.channels.ProducerScope
import java.util.concurrent.ConcurrentHashMap

/** Says where a toolchain applies: media types, a configurator and conditions on the project root. */
class ToolchainBindingBuilder {
  val mediaTypes = mutableListOf<String>()
  var configuratorId: ConfiguratorId? = null
  val conditions = mutableListOf<(SharedProjectRootEntity?, HostId) -> Boolean>()

  fun mediaType(mediaType: String) {
    mediaTypes.add(mediaType)
  }

  fun configurator(id: ConfiguratorId) {
    configuratorId = id
  }

  fun condition(condition: (SharedProjectRootEntity?, HostId) -> Boolean) {
    conditions.add(condition)
  }
}

typealias ToolchainProducer = suspend ProducerScope<List<ToolchainDescription>>.(SharedProjectRootEntity) -> Unit

class ToolchainEntity : BaseEntity(ToolchainEntity::class) {
  var key: ToolchainKey by Attribute(ToolchainKey(""))
  var binding: (ToolchainBindingBuilder) -> Unit by Attribute({})
  var producer: ToolchainProducer by Attribute({})

  /** What the toolchain offers in each project root, as the workspace last collected it. */
  val offered = ConcurrentHashMap<SharedProjectRootEntity, List<ToolchainDescription>>()

  /** Whether the toolchain's binding takes this project root. */
  fun appliesTo(root: SharedProjectRootEntity): Boolean {
    val builder = ToolchainBindingBuilder().also(binding)
    return (builder.configuratorId == null || builder.configuratorId == root.configuratorId) &&
           builder.conditions.all { it(root, root.fileAddress.hostId) }
  }
}

fun ContributionScope.registerToolchain(key: ToolchainKey, binding: (ToolchainBindingBuilder) -> Unit, producer: ToolchainProducer) {
  new(ToolchainEntity::class) {
    this.key = key
    this.binding = binding
    this.producer = producer
  }
}
