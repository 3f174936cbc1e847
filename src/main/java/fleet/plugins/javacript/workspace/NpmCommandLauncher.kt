/*
 * Launches a package script task by reading its NpmTask configuration and handing it to the runner
 * of the package manager chosen for its package file.
 */
package fleet.plugins.javacript.workspace

import fleet.common.run.api.configuration
import fleet.javascript.protocol.NpmTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher

interface NpmCommandLauncher : RunTaskLauncher {
  /**
   * Runs the package script with the package manager that the project uses.
   */
  override suspend fun launch(runTask: RunTask): RunOutput? {
    val task = runTask.configuration<NpmTask>()
    // Any answer other than "yarn" or "pnpm" falls back to the npm runner.
    return when (guessPackageManager(task.packageFile, runTask)) {
      "yarn" -> task.runYarnTask(runTask)
      "pnpm" -> task.runPnpmTask(runTask)
      else -> task.runNpmTask(runTask)
    }
  }
}
