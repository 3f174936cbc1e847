// Stand-in for the editor's external formatter model (fleet.common.code.formatter): a reformat tool and where it is configured.
package fleet.common.code.formatter

import fleet.api.FileAddress
import fleet.api.toNioPath
import java.nio.file.Files

class ExternalReformatTool(
  val name: String,
  val packageName: String?,
  val modeSettingsKeyName: String,
  val globSettingsKeyName: String,
  val configFileNames: List<String>,
)

fun ExternalReformatTool.getReferenceNameKey(): String = "$name.referenceName"

/** The tool is configurable in a directory that holds one of its configuration files. */
fun isConfigurable(tool: ExternalReformatTool, directory: FileAddress): Boolean =
  tool.configFileNames.any { Files.exists(directory.path.toNioPath().resolve(it)) }
