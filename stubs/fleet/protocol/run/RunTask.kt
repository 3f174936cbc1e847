// Stand-in for the editor's run protocol (fleet.protocol.run): a task to run, of a type, in a directory.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.json.JsonElement

data class TaskType(val id: String)

class RunTask(
  val type: TaskType,
  val task: JsonElement,
  val title: String,
  val workingDir: FileAddress,
  val environment: Map<String, String> = emptyMap(),
  val debugMode: Boolean = false,
)
