/*
 * Launches a Vitest run for a RunTask by decoding its JSON into a VitestTask, finding the Node
 * executable and a Vitest package binary, building a Node command line and running it as a
 * process. If the file system, Node or a package cannot be found, a failed panel is returned
 * before any process starts. The steps run in a fixed order: option cleanup, file system access,
 * toolchain lookup, package resolution, name pattern, argument assembly, PATH setup and process
 * launch.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.common.fs.fsService
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.javascript.protocol.VitestTask
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javacript.workspace.JSWorkspacePlugin
import fleet.plugins.javascript.common.node.getNodeExecutable
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import fleet.api.pathSeparator
import fleet.plugins.javacript.workspace.getEnvVariable
import fleet.plugins.javacript.workspace.augmentEnv
import fleet.plugins.javacript.workspace.failedPanel
import fleet.plugins.javacript.workspace.resolveFromNodeModules
import kotlinx.serialization.json.decodeFromJsonElement

interface VitestCommandLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<VitestTask>(runTask.task)

    val nodeOptions = task.nodeOptions.toTypedArray()
    // "--run" is removed here because it is added once at a fixed position in the arguments, and
    // distinct() drops a duplicate JSON reporter. For example, ["--run", "--reporter=json"]
    // becomes ["--reporter=json"].
    val vitestOptions = (task.vitestOptions.filterNot { it == "--run" } + "--reporter=json")
      .distinct()
      .toTypedArray()
    val fsService = fsService(runTask.workingDir) ?: return failedPanel(runTask, "Cannot access the file system")

    val toolchainDescription = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)
    val node = toolchainDescription?.let { getNodeExecutable(it) } ?: return failedPanel(runTask, "Node executable not found")

    // Candidates are tried in list order, and the first bin file found under the project directory
    // (or under the working directory when projectDir is null) wins. The result pairs the resolved
    // path with its package info.
    val (vitestPackagePath, testRunnerPackage) = vitestPackages
      .firstNotNullOfOrNull { packageInfo ->
        val baseDir = runTask.projectDir() ?: runTask.workingDir
        val packageRelativePath = "${packageInfo.packageName}/${packageInfo.binFilePath}"
        resolveFromNodeModules(baseDir, packageRelativePath, fsService)?.to(packageInfo)
      } ?: return failedPanel(runTask, "Vitest package not found")

    // Null or empty testNames yield ".*", which matches every test. Otherwise blank names are
    // dropped, each name is escaped, and the names are joined with spaces, so ["a.b"] gives
    // "--testNamePattern=a\.b".
    val testNamePattern = task.testNames
      ?.takeIf { it.isNotEmpty() }
      ?.let { testNames ->
        val joinedTestNames = testNames.filter { it.isNotBlank() }.joinToString(" ") { it.escapeTestName() }
        arrayOf("--testNamePattern=${joinedTestNames}")
      } ?: arrayOf("--testNamePattern=.*")

    // Node options come before the script path so that Node, not Vitest, reads them. The final
    // filter removes blank entries such as an empty task.file.
    val arguments = listOfNotNull(
      *nodeOptions,
      vitestPackagePath.joinToString(),
      *testRunnerPackage.initialTestRunnerCliOptions.toTypedArray(),
      "--run",
      task.file,
      *vitestOptions,
      *testNamePattern
    ).filter { it.isNotBlank() }

    // Node's own directory is placed first in PATH so that child processes find the same node. If
    // the task has no PATH variable, path stays null.
    val path = getEnvVariable(runTask, "PATH")?.let {
      listOfNotNull(node.parent()?.joinToString(), it).joinToString(fsService.os.pathSeparator)
    }

    return runProcess(
      title = runTask.title,
      executable = node.joinToString(),
      args = arguments,
      directory = runTask.workingDir,
      env = runTask.augmentEnv(path) + ("FORCE_COLOR" to "false"),
      scope = JSWorkspacePlugin.findPluginScope(),
    )
  }

  /**
   * Each listed character gets a backslash prefix, so "a(b)" becomes "a\(b\)".
   */
  private fun String.escapeTestName(): String {
    // Test names are passed as a regex pattern, so regex special characters are escaped to match literally
    return replace(Regex("[{}()\\[\\].+*?^$\\\\|]"), "\\\\$0")
  }

}
