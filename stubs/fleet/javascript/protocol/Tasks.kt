// Stand-in for the JS plug-in's protocol module (fleet.javascript.protocol): the task payloads and debugger parameters.
package fleet.javascript.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

@Serializable
data class NodeJsTask(
  val file: String? = null,
  val appOptions: List<String> = emptyList(),
  val nodeOptions: List<String> = emptyList(),
  val nodeExecutablePath: String? = null,
) {
  companion object {
    val TYPE = TaskType("nodejs")
  }
}

@Serializable
data class NpmTask(
  val command: String = "run",
  val scripts: String? = null,
  val commandArguments: List<String> = emptyList(),
  val packageFile: String? = null,
  val packageManagerExecutable: String? = null,
  val packageManagerOptions: List<String> = emptyList(),
) {
  companion object {
    val TYPE = TaskType("npm")
  }
}

@Serializable
data class BrowserTask(
  val url: String,
  val browserKind: String = "chrome",
  val browserExecutablePath: String? = null,
  val commandLineOptions: List<String> = emptyList(),
) {
  companion object {
    val TYPE = TaskType("browser")
  }
}

@Serializable
data class NodeJsAttachTask(val pid: Int) {
  companion object {
    val TYPE = TaskType("nodejs-attach")
  }
}

@Serializable
data class JestTask(
  val file: String? = null,
  val nodeOptions: List<String> = emptyList(),
  val jestOptions: List<String> = emptyList(),
  val testNames: List<String>? = null,
  val isRerun: Boolean = false,
) {
  companion object {
    val TYPE = TaskType("jest")
  }
}

@Serializable
data class VitestTask(
  val file: String? = null,
  val nodeOptions: List<String> = emptyList(),
  val vitestOptions: List<String> = emptyList(),
  val testNames: List<String>? = null,
  val isRerun: Boolean = false,
) {
  companion object {
    val TYPE = TaskType("vitest")
  }
}

@Serializable
data class MochaTask(
  val file: String? = null,
  val nodeOptions: List<String> = emptyList(),
  val mochaOptions: List<String> = emptyList(),
  val testNames: List<String>? = null,
  val isRerun: Boolean = false,
) {
  companion object {
    val TYPE = TaskType("mocha")
  }
}

@Serializable
data class NodeDebuggerOptions(
  val host: String,
  val port: Int,
  val sessionId: String,
  val pid: Int? = null,
  val windows: Boolean = false,
  val url: String? = null,
)

@Serializable
data class NodeDebuggerChildProcess(val port: Int, val pid: Int, val url: String? = null)

const val nodeDebuggerId: String = "nodejs"
