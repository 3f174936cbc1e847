// Stand-in for the editor's project metadata (fleet.common.project): values a configurator stores on a project root.
package fleet.common.project

import com.jetbrains.rhizomedb.db
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.ProjectMeta
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.serialization.json.JsonElement

fun SharedProjectRootEntity.setMeta(key: String, value: JsonElement, configuratorId: ConfiguratorId) {
  meta[key] = ProjectMeta(value, configuratorId)
  db.changed()
}

fun SharedProjectRootEntity.lookupMeta(key: String): ProjectMeta? = meta[key]
