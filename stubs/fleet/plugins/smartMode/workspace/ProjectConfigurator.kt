// Stand-in for the editor's smart-mode project configurators (fleet.plugins.smartMode.workspace).
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.Flow

interface ProjectConfiguratorEntity : LegacyEntity {
  val id: ConfiguratorId
  val label: String
  val projectFilePatterns: List<Pattern>
  var sharedConfiguration: SharedConfiguratorEntity?

  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>
  fun watchProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): Flow<Match<Set<FileAddress>>>
  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}

class ProjectRootSettingsWorkerEntity : BaseEntity(ProjectRootSettingsWorkerEntity::class) {
  var mode: String by Attribute("")
  var elevatedPermissionSettings: Set<String> by Attribute(emptySet())
  var configuratorId: ConfiguratorId? by Attribute(null)
}

fun ContributionScope.createProjectRootSettingsWorker(mode: String, elevatedPermissionSettings: Set<String>, configuratorId: ConfiguratorId) {
  new(ProjectRootSettingsWorkerEntity::class) {
    this.mode = mode
    this.elevatedPermissionSettings = elevatedPermissionSettings
    this.configuratorId = configuratorId
  }
}
