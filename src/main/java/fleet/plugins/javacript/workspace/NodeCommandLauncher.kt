/*
 * Decodes a run task's JSON payload as a Node.js task, builds the node command line, chooses the
 * node executable and starts the process. The executable comes from a manually set path when it
 * sanitizes and resolves. Otherwise it comes from the Node.js toolchain, and if no toolchain is
 * found a failure panel is returned. The executable's directory is put before PATH so child
 * processes find the same node.
 */
package fleet.plugins.javacript.workspace

import fleet.api.Os
import fleet.api.pathSeparator
import fleet.api.isWindows
import fleet.common.fs.execService
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.javascript.protocol.NodeJsTask
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.getNodeExecutable
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

interface NodeCommandLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val nodeJsTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<NodeJsTask>(runTask.task)

    val nodeArgs = nodeJsTask.nodeOptions.toTypedArray()
    // App options are kept only when a file is given, so with node options ["--version"] and no
    // file, args is just ["--version"].
    val appArgs = when (nodeJsTask.file) {
      null -> emptyArray<String>()
      else -> nodeJsTask.appOptions.toTypedArray()
    }
    // listOfNotNull drops a null file, and the filter removes blank entries such as "" or " ".
    val args = listOfNotNull(*nodeArgs, nodeJsTask.file, *appArgs).filter { it.isNotBlank() }

    val efs = execService(runTask.workingDir)
    // Without an exec service for the working directory, the local OS decides the executable name
    // and the PATH separator.
    val os = efs?.os ?: Os.local()
    val nodeName = if (os.isWindows) "node.exe" else "node"

    val nodePath = run {
      val manuallySetPath = nodeJsTask.nodeExecutablePath?.let { path ->
        sanitizePath(path, nodeName, os.isWindows, "node", "exe")
      }

      // A set path that does not resolve falls through to the toolchain lookup instead of failing.
      if (manuallySetPath != null) {
        val nodePath = resolvePath(manuallySetPath, runTask)

        if (nodePath != null) {
          return@run nodePath
        }
      }

      val nodeToolchain = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)
                          ?: return failedPanel(runTask, "Node executable not found.\r\nMake sure that Node.JS is installed on your machine or install it from https://nodejs.org")

      getNodeExecutable(nodeToolchain)
    }

    // If PATH is unset, path stays null and the node directory is not added.
    val path = getEnvVariable(runTask, "PATH")
      ?.let { path ->
        // add node to path before existing PATH
        listOfNotNull(
          nodePath.parent()?.joinToString(),
          path,
        ).joinToString(os.pathSeparator)
      }

    return runProcess(
      title = runTask.title,
      executable = nodePath.joinToString(),
      args = args,
      directory = runTask.workingDir,
      env = runTask.augmentEnv(path),
      scope = JSWorkspacePlugin.findPluginScope(),
    )
  }
}
