/*
 * Launches a Mocha test run under Node.js. It takes the Node executable from the run's Node.js
 * toolchain and the first Mocha package that resolves from node_modules. It builds the arguments
 * with a JSON reporter and an optional test-name filter, then starts the process in the plug-in's
 * scope. Each lookup that fails returns a failed panel instead of a run.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.ProtocolPath
import fleet.api.pathSeparator
import fleet.common.fs.fsService
import fleet.common.run.api.configuration
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.projectDir
import fleet.javascript.protocol.MochaTask
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javacript.workspace.JSWorkspacePlugin
import fleet.plugins.javacript.workspace.augmentEnv
import fleet.plugins.javacript.workspace.failedPanel
import fleet.plugins.javacript.workspace.getEnvVariable
import fleet.plugins.javacript.workspace.resolveFromNodeModules
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.getNodeExecutable
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

interface MochaCommandLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = runTask.configuration<MochaTask>()
    val fs = fsService(runTask.workingDir) ?: return failedPanel(runTask, "Cannot access the file system")
    val nodeExecutable: ProtocolPath = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)?.let(::getNodeExecutable) ?: return failedPanel(runTask, "Node executable not found")
    // Packages are tried in mochaPackages order, resolving from the project dir or else the
    // working dir. The first match wins, and its initial CLI options follow the Mocha script.
    val (mocha, pkg) =
      mochaPackages
        .firstNotNullOfOrNull { pkg ->
          resolveFromNodeModules(runTask.projectDir() ?: runTask.workingDir, "${pkg.packageName}/${pkg.binFilePath}", fs)?.let { it to pkg }
        }
      ?: return failedPanel(runTask, "Mocha package not found")

    // The JSON reporter prints the whole result once the run ends; a test name narrows the run to
    // that exact full title.
    val args = listOfNotNull(
      *task.nodeOptions.toTypedArray(),
      mocha.joinToString(),
      *pkg.initialTestRunnerCliOptions.toTypedArray(),
      *(task.mochaOptions.filterNot { it.startsWith("--reporter") } + listOf("--reporter", "json")).toTypedArray(),
      task.file,
      *task.testNames?.let { names ->
        val testNameRegex = names.filter(String::isNotBlank).joinToString(" ") { it.replace(Regex("[{}()\\[\\].+*?^\$\\\\|]"), "\\\\$0") }
        // Blank names are dropped, and the rest are regex-escaped and joined by spaces into one
        // anchored pattern; for example, names "math" and "adds (1+1)" give ^math adds \(1\+1\)$.
        arrayOf("--grep", "^$testNameRegex$")
      } ?: arrayOf()
    ).filterNot(String::isBlank)

    // Node's folder is put in front of PATH only when the run defines PATH; otherwise the path
    // argument is null. FORCE_COLOR is set to false on top of the result.
    val env = runTask.augmentEnv(path = getEnvVariable(runTask, "PATH")?.let { pathVar ->
      listOfNotNull(nodeExecutable.parent()?.joinToString(), pathVar).joinToString(fs.os.pathSeparator)
    }) + ("FORCE_COLOR" to "false")

    return runProcess(
      title = runTask.title,
      executable = nodeExecutable.joinToString(),
      args = args,
      directory = runTask.workingDir,
      env = env,
      scope = JSWorkspacePlugin.findPluginScope(),
    )
  }
}
