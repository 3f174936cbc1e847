// Stand-in for the editor's reformat-on-save registry (fleet.workspace.code.formatter).
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.common.code.formatter.ExternalReformatTool
import fleet.kernel.plugins.ContributionScope

class ReformatOnSaveToolEntity : BaseEntity(ReformatOnSaveToolEntity::class) {
  var tool: ExternalReformatTool? by Attribute(null)
  var name: String by Attribute("")
}

fun ContributionScope.registerReformatOnSaveTool(tool: ExternalReformatTool, name: String) {
  new(ReformatOnSaveToolEntity::class) {
    this.tool = tool
    this.name = name
  }
}
