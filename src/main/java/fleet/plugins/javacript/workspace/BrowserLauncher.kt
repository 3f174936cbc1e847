/*
 * Launches a browser for a run task. It decodes a BrowserTask from the task JSON and picks an
 * executable: either a custom path that exists on the project's host, or a known browser found by
 * name. It then builds the arguments and starts the process with runProcess in the plugin scope. A
 * temporary profile directory is created under the user's home first, and it is deleted on an
 * early failure return or after the process ends.
 */
package fleet.plugins.javacript.workspace

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.child
import fleet.api.exists
import fleet.api.isMacos
import fleet.common.fs.execService
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.common.topology.Host
import fleet.javascript.protocol.BrowserTask
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.plugins.javascript.common.node.detectCommonSystemExecutable
import fleet.protocol.run.RunTask
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlin.random.Random
import kotlinx.serialization.json.decodeFromJsonElement

interface BrowserLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val debug = runTask.debug
    val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<BrowserTask>(runTask.task)
    val options = task.commandLineOptions
    val browserUrl = task.url
    // The host comes from the project directory when there is one, else from the working
    // directory. If Host.lookup returns null, there is no custom path, no profile directory and no
    // executable detection.
    val projectHost = (runTask.projectDir() ?: runTask.workingDir).hostId
    val host = Host.lookup(projectHost)
    val customPath = task.browserExecutablePath?.let { path ->
      host?.fs?.let {
        val p = ProtocolPath.of(path, it.os)
        // A custom path that does not exist on the host becomes null, so the launch falls through
        // to the known-browser search.
        if (it.fs.exists(p)) p else null
      }
    }
    // Port 0 lets the browser pick any free debugging port. Blank entries are dropped so that
    // empty options never reach the command line.
    val args = listOfNotNull(*options.toTypedArray(), browserUrl, if (debug) "--remote-debugging-port=0" else null).filter { it.isNotBlank() }

    val execServ = execService(runTask.workingDir)

    // temporary browser profile directory under the user's home
    val userHome = host?.fs?.userHome ?: runTask.projectDir() ?: runTask.workingDir
    // The random integer keeps separate launches from sharing one profile directory.
    val debugUserDir = userHome.child(".fleet", "chrome-${Random.nextInt()}")
    if (host?.fs?.fs?.exists(debugUserDir.path) != true) {
      host?.fs?.fs?.createDirectoryAll(debugUserDir.path)?.getOrNull()
    }

    // Also a launch that fails before the browser starts leaves no temporary directory behind.
    fun deleteUserDir() = host?.fs?.fs?.delete(debugUserDir.path, true)

    val (browserExecutablePath, chromeOptions) = when {
      customPath != null -> customPath to args
      else -> {
        val chromeExe = browserExecutables.firstOrNull { it.browserKind == task.browserKind }
                        ?: return failedPanel(runTask, "Browser ${task.browserKind.capitalize()} not supported.").also { deleteUserDir() }

        val defaultUserDirOptions = listOfNotNull(
          if (debug) "--remote-debugging-port=0" else null,
          if (debug) "--enable-logging" else null,
          "--user-data-dir=${debugUserDir.path.joinToString()}".takeIf { debug && host?.fs?.fs?.exists(debugUserDir.path) ?: false },
          *chromeExe.defaultOptions.toTypedArray()
        )
        val browserOptions = (options + browserUrl + defaultUserDirOptions).filter { it.isNotBlank() }
        val executableName = when (execServ?.os) {
          Os.Windows -> chromeExe.executableName.windows
          Os.Macos -> chromeExe.executableName.macos
          else -> chromeExe.executableName.linux
        }
        val fileExtension = when (execServ?.os) {
          Os.Windows -> ".exe"
          else -> ""
        }
        // Example: with name "chrome" and nightly suffix "beta", Linux tries "chrome" then
        // "chrome-beta", macOS tries "chrome" then "chrome Beta", and Windows appends ".exe" to
        // each name.
        val possibleChromeExeNames = when {
          chromeExe.executableName.nightlySuffixes.isEmpty() -> listOf("$executableName$fileExtension")
          else -> {
            listOf("$executableName$fileExtension") + chromeExe.executableName.nightlySuffixes.map { suffix ->
              "$executableName${if (execServ?.os?.isMacos() == true) " ${suffix.capitalize()}" else "-$suffix"}$fileExtension"
            }
          }
        }

        val chrome = host?.let {
          // The first candidate that detectCommonSystemExecutable resolves wins, so the plain name
          // is preferred over the nightly variants.
          possibleChromeExeNames.firstNotNullOfOrNull { executableToTest ->
            it.detectCommonSystemExecutable(executableToTest, runTask.environment, chromeExe.dirOnWindows)
          }
        }
        if (chrome == null) {
          return failedPanel(runTask, "Browser executable not found.\r\n" +
                                      "Make sure that ${task.browserKind.capitalize()} is installed on your machine " +
                                      "or specify another browser to run").also { deleteUserDir() }
        }

        chrome to browserOptions
      }
    }

    val pluginScope = JSWorkspacePlugin.findPluginScope()
    val output = runProcess(title = runTask.title,
                            executable = browserExecutablePath.joinToString(),
                            args = chromeOptions,
                            directory = runTask.workingDir,
                            env = runTask.augmentEnv(),
                            scope = pluginScope)

    // Only Windows hosts in debug mode get the extra process watcher for starting Node debugging.
    if (debug && host?.os == Os.Windows) {
      watchProcessAndStartNodeDebugIfNotYet(pluginScope, output, host, runTask, browserUrl)
    }

    // delete temporary chrome directory
    output.execApiProcess.termination.invokeOnCompletion {
      // Cleanup runs as a saga on the plugin scope once the process has terminated. A failed
      // delete is only logged as a warning and is never thrown.
      pluginScope.saga {
        val deleteRes = deleteUserDir()
        if (deleteRes is RpcResult.Failure) {
          KLoggers.logger(BrowserTask::class).warn { "Cannot delete temporary Chrome directory at ${debugUserDir.path.joinToString()}" }
        }
        deleteRes
      }
    }

    return output
  }
}
