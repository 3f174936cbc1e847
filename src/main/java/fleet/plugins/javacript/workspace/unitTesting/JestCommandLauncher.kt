/*
 * Holds the default launch for Jest test tasks. It decodes the JestTask payload, finds a Node
 * executable and the first Jest package that resolves under node_modules, builds the node argument
 * list, and puts node's directory in front of PATH. It then starts the process in the plugin's
 * scope. If the file system, Node or Jest cannot be found, it returns a failed panel and starts no
 * process.
 */
package fleet.plugins.javacript.workspace.unitTesting

import fleet.api.pathSeparator
import fleet.api.ProtocolPath
import fleet.common.fs.fsService
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.projectDir
import fleet.javascript.protocol.JestTask
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javacript.workspace.JSWorkspacePlugin
import fleet.plugins.javacript.workspace.augmentEnv
import fleet.plugins.javacript.workspace.failedPanel
import fleet.plugins.javacript.workspace.getEnvVariable
import fleet.plugins.javacript.workspace.resolveFromNodeModules
import fleet.plugins.javascript.common.node.getNodeExecutable
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

interface JestCommandLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val launchParams = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(JestTask.serializer(), runTask.task)
    val nodeOpts = launchParams.nodeOptions.toTypedArray()
    // --json is always added, and distinct() keeps the first copy, so ["--ci","--json"] stays as
    // two options.
    val jestOpts = (launchParams.jestOptions + "--json").distinct().toTypedArray()
    val fs = fsService(runTask.workingDir) ?: return failedPanel(runTask, "Cannot access the file system")
    val nodeExecutable: ProtocolPath = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)?.let(::getNodeExecutable) ?: return failedPanel(runTask, "Node executable not found")
    // Packages are tried in order and the first bin file that resolves wins; its package supplies
    // the initial CLI options. Lookup starts at the project dir, or at the working dir when that
    // is null.
    val (jest, pkg) =
      jestPackages
        .firstNotNullOfOrNull { pkg ->
          resolveFromNodeModules(
            listOfNotNull(runTask.projectDir(), runTask.workingDir).first(),
            "${pkg.packageName}/${pkg.binFilePath}",
            fs,
          )?.let { it to pkg }
        }
      ?: return failedPanel(runTask, "Jest package not found")

    // listOfNotNull drops --runInBand outside debug, and filterNot removes blank entries such as
    // an empty test file.
    val args = listOfNotNull(
      *nodeOpts,
      jest.joinToString(),
      *pkg.initialTestRunnerCliOptions.toTypedArray(),
      "--no-watch",
      "--no-watchAll",
      "--runInBand".takeIf { runTask.debug },
      // The '--runInBand' option is needed to make breakpoints work
      // '--runTestsByPath' is used to filter run tests by relative path

      "--runTestsByPath", launchParams.file,
      *jestOpts,
      *launchParams.testNames?.let {
        // Blank parts are skipped, the rest are joined with spaces, and regex metacharacters are
        // backslash-escaped: ["sum","adds (1+2)"] becomes sum adds \(1\+2\).
        val testNameRegex = it.filter(String::isNotBlank).joinToString(" ") { testNamePart ->
          testNamePart.replace(Regex("[{}()\\[\\].+*?^\$\\\\|]"), "\\\\$0")
        }
        // The anchors force a whole-name match; a null testNames adds no option.
        arrayOf("--testNamePattern=^$testNameRegex$")
      } ?: arrayOf()
    ).filterNot(String::isBlank)

    // If PATH is set, node's parent directory goes first, joined with the target OS separator,
    // such as /opt/node/bin:/usr/bin with ':'.
    val env = runTask.augmentEnv(path = getEnvVariable(runTask, "PATH")?.let { pathVar ->
      listOfNotNull(nodeExecutable.parent()?.joinToString(), pathVar)
         .joinToString(fs.os.pathSeparator)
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
