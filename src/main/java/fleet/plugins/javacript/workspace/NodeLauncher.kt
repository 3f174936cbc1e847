/*
 * Launches npm, Yarn and pnpm for an NpmTask, and picks which of them to use. guessPackageManager
 * chooses a tool by looking at lock files first and then at package.json. Each run function builds
 * the argument list, finds the executable, puts the Node and tool directories at the front of
 * PATH, and passes everything to runProcess. If no executable is found, failedPanel returns a
 * RunOutput whose only output is the error text. createNodeLaunchers registers the launcher,
 * debug-support and session-starter entities in a contribution scope.
 */
package fleet.plugins.javacript.workspace

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.getEnvironment
import fleet.api.isWindows
import fleet.api.pathSeparator
import fleet.api.parent
import fleet.api.readFile
import fleet.api.resolveChild
import fleet.api.unwrap
import fleet.api.exec.ExecApiProcess
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.debug
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.projectDir
import fleet.javascript.protocol.NpmTask
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javascript.common.node.NPM_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.NODEJS_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.PNPM_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.YARN_TOOLCHAIN_KEY
import fleet.plugins.javascript.common.node.getNodeExecutable
import fleet.plugins.javascript.common.node.findNodeModulesPackage
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.runProcess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel

/**
 * Lazy, so each pattern is compiled only when guessPackageManager first reads a package.json.
 */
private val yarnRegex: Regex by lazy { YarnPackageManagerRegex() }
private val pnpmRegex: Regex by lazy { PnpmPackageManagerRegex() }

/**
 * Lock files win over package.json, and yarn.lock is checked before pnpm-lock.yaml, so a directory
 * holding both gives "yarn". If there is no fs service, every check fails and the result is "npm".
 */
internal suspend fun guessPackageManager(packageFile: String?, runTask: RunTask): String {
  // For example, packageFile "web/package.json" with working dir /w gives root /w/web. Without
  // packageFile, the project dir is used, and the working dir only if there is no project dir.
  val rootDir = packageFile?.let { resolvePath(it, runTask)?.parent() } ?: (runTask.projectDir()?.path ?: runTask.workingDir.path)
  val fs = fsService(runTask.workingDir)
  if (fs?.exists(rootDir.child("yarn.lock")) == true) {
    return "yarn"
  }
  if (fs?.exists(rootDir.child("pnpm-lock.yaml")) == true) {
    return "pnpm"
  }
  // Any failure while reading or inspecting package.json falls back to npm
  try {
    val packageJson = fs?.readFile(rootDir.child("package.json"))?.unwrap()?.let { String(it) }
    // Each line is matched on its own, so a "packageManager" line anywhere in package.json counts.
    if (packageJson?.lines()?.any { yarnRegex.matches(it) } == true) {
      return "yarn"
    }
    if (packageJson?.lines()?.any { pnpmRegex.matches(it) } == true) {
      return "pnpm"
    }
  }
  catch (e: CancellationException) {
    // Cancellation is rethrown so that the catch-all below cannot swallow coroutine cancellation.
    throw e
  }
  catch (e: Throwable) {
  }
  return "npm"
}

/**
 * Arguments are ordered as prefix options, then command, then script, then commandArguments. For
 * example, command "run build", no scripts, packageFile "app/package.json" and no debug gives
 * "--prefix <app dir> run build".
 */
internal suspend fun NpmTask.runNpmTask(runTask: RunTask): RunOutput {
  val args = commandArguments.toTypedArray()
  val packageDir = packageFile?.let { resolvePath(it, runTask)?.parent() }
  // In debug mode npm also gets "--node-options --inspect-brk=0", in addition to the NODE_OPTIONS
  // that augmentEnv sets.
  val prefixArgs = arrayOf(*(packageDir?.let { arrayOf("--prefix", it.joinToString()) } ?: emptyArray()),
                           *(if (runTask.debug) {
                             arrayOf("--node-options", "--inspect-brk=0")
                           } else {
                             emptyArray()
                           }))
  val (finalCommand, finalScripts) = fixCommandAndScripts(command, scripts)
  // listOfNotNull drops a null script, and the filter removes blank entries such as an empty
  // command.
  val all = listOfNotNull(*prefixArgs, finalCommand, finalScripts, *args).filter { it.isNotBlank() }
  val os = execService(runTask.workingDir)?.os ?: Os.local()
  val npmName = if (os.isWindows) "npm.cmd" else "npm"
  // A user-set path is completed by sanitizePath and then resolved against the working dir.
  // Otherwise the npm toolchain is used. If that is missing too, the return inside run leaves the
  // whole function with a failure panel.
  val npm = packageManagerExecutable?.let { sanitizePath(it, npmName, os.isWindows, "npm", "cmd") }?.let { resolvePath(it, runTask) } ?: run {
    getToolchainDescription(runTask, NPM_TOOLCHAIN_KEY)?.fileAddress?.path
    ?: return failedPanel(runTask, "Cannot find NPM executable.\r\nMake sure that Node.JS is installed on your machine or install it from https://nodejs.org")
  }
  val node = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)?.fileAddress?.path
  // PATH is rebuilt only when the task or the exec service defines one. The order is Node dir, npm
  // dir, then the old PATH, so these installs shadow others. If no PATH is defined, augmentEnv
  // leaves PATH unchanged.
  val path = getEnvVariable(runTask, "PATH")?.let {
    listOfNotNull(node?.parent()?.joinToString(), npm.parent()?.joinToString(), it).joinToString(separator = os.pathSeparator)
  }
  // npm runs in the working dir and reaches the package through --prefix.
  return runProcess(title = runTask.title, executable = npm.joinToString(), args = all, directory = runTask.workingDir, env = runTask.augmentEnv(path),
                    scope = JSWorkspacePlugin.findPluginScope())
}

/**
 * Splits "run <script>" into "run" and the script name, and appends scripts with no separator.
 * Examples: ("run build", null) gives ("run", "build"), ("run build", ":prod") gives ("run",
 * "build:prod"), and "install" is left as it is.
 */
private fun fixCommandAndScripts(command: String, scripts: String?): Pair<String, String?> {
  if (command.startsWith("run ")) {
    val finalScripts = command.substring(4).let { if (scripts != null) it + scripts else it }
    return "run" to finalScripts
  }
  return command to scripts
}

/**
 * Yarn gets no --prefix; the process runs in the package directory instead. In debug mode it
 * relies only on the NODE_OPTIONS added by augmentEnv.
 */
internal suspend fun NpmTask.runYarnTask(runTask: RunTask): RunOutput {
  val args = commandArguments.toTypedArray()
  val projectDir = packageFile?.let { resolvePath(it, runTask)?.parent() }
  val prefixArgs = packageManagerOptions.toTypedArray()
  val (finalCommand, finalScripts) = fixCommandAndScripts(command, scripts)
  val all = listOfNotNull(*prefixArgs, finalCommand, finalScripts, *args).filter { it.isNotBlank() }
  val os = execService(runTask.workingDir)?.os ?: Os.local()
  val yarnName = if (os.isWindows) "yarn.cmd" else "yarn"
  val yarn = packageManagerExecutable?.let { sanitizePath(it, yarnName, os.isWindows, "yarn", "cmd") }?.let { resolvePath(it, runTask) } ?: run {
    getToolchainDescription(runTask, YARN_TOOLCHAIN_KEY)?.fileAddress?.path ?: return failedPanel(runTask,
                                                                                                  "Cannot find Yarn executable.\r\n" +
                                                                                                  "Check https://yarnpkg.com/getting-started/install for installation instructions.")
  }
  val node = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)?.fileAddress?.path
  val path = getEnvVariable(runTask, "PATH")?.let {
    listOfNotNull(node?.parent()?.joinToString(), yarn.parent()?.joinToString(), it).joinToString(separator = os.pathSeparator)
  }
  // The package dir is wrapped with the working dir's hostId, so Yarn runs on the same host as the
  // task.
  return runProcess(title = runTask.title, executable = yarn.joinToString(), args = all, directory = projectDir?.let { FileAddress(runTask.workingDir.hostId, it) }
                                                                                   ?: runTask.workingDir, env = runTask.augmentEnv(path),
                    scope = JSWorkspacePlugin.findPluginScope())
}

/**
 * pnpm gets packageManagerOptions followed by --prefix. Its executable is looked up in this order:
 * an existing user-set path, pnpm.cjs under node_modules run through Node, PNPM_HOME, the pnpm
 * toolchain, and finally a failure panel.
 */
internal suspend fun NpmTask.runPnpmTask(runTask: RunTask): RunOutput {
  val args = commandArguments.toTypedArray()
  val packageDir = packageFile?.let { resolvePath(it, runTask)?.parent() }
  val prefixArgs = packageManagerOptions + (packageDir?.let { listOf("--prefix", it.joinToString()) } ?: emptyList())
  val (finalCommand, finalScripts) = fixCommandAndScripts(command, scripts)
  val all = listOfNotNull(*prefixArgs.toTypedArray(), finalCommand, finalScripts, *args).filter { it.isNotBlank() }
  val os = execService(runTask.workingDir)?.os ?: Os.local()
  val pnpmName = if (os.isWindows) "pnpm.exe" else "pnpm"
  val fs = fsService(runTask.workingDir)
  // Unlike npm and Yarn, a user-set pnpm path is dropped if the file does not exist.
  val manuallySetExecutable = packageManagerExecutable?.let { sanitizePath(it, pnpmName, os.isWindows, "pnpm", "exe") }?.let { resolvePath(it, runTask) }
                                ?.let { path -> path.takeIf { fs?.exists(it) == true } }
  val nodeExecutable = getToolchainDescription(runTask, NODEJS_TOOLCHAIN_KEY)?.let {
    getNodeExecutable(it)
  }
  val pathVariable = getEnvVariable(runTask, "PATH")?.let {
    // Only the user-set pnpm directory goes on PATH; executables found by the later lookups do not
    // add theirs.
    listOfNotNull(nodeExecutable?.parent()?.joinToString(), manuallySetExecutable?.parent()?.joinToString(), it).joinToString(separator = os.pathSeparator)
  }
  // A pnpm script found in node_modules is launched through the configured Node.js executable
  val pnpm = manuallySetExecutable
             ?: fs?.let {
               resolveFromNodeModules(runTask.projectDir() ?: runTask.workingDir, "pnpm/bin/pnpm.cjs", it)
             }?.takeIf { fs?.exists(it) == true }?.let {
               if (nodeExecutable != null) {
                 // This returns early and runs Node with the script path before all the other
                 // arguments. Without a Node executable the branch yields null, and the lookup
                 // moves on to PNPM_HOME.
                 return runProcess(title = runTask.title, executable = nodeExecutable.joinToString(), args = listOf(it.joinToString()) + all,
                                   directory = runTask.workingDir, env = runTask.augmentEnv(pathVariable), scope = JSWorkspacePlugin.findPluginScope())
               }
               else {
                 null
               }
             }
             ?: getEnvVariable(runTask, "PNPM_HOME")?.let { resolvePath(it, runTask).child(pnpmName) }?.takeIf { fs?.exists(it) == true }
             ?: getToolchainDescription(runTask, PNPM_TOOLCHAIN_KEY)?.fileAddress?.path
             ?: return failedPanel(runTask, "Cannot find pnpm executable.\r\nCheck https://pnpm.io/installation for installation instructions.")
  return runProcess(title = runTask.title, executable = pnpm.joinToString(), args = all, directory = runTask.workingDir, env = runTask.augmentEnv(pathVariable),
                    scope = JSWorkspacePlugin.findPluginScope())
}

/**
 * Examples: ("C:\\tools\\npm", "npm.cmd", Windows) gives "C:\\tools\\npm.cmd", and ("/opt/bin",
 * "npm", not Windows) gives "/opt/bin/npm". A path already ending in the executable name is
 * returned as it is. The separator comes from slash(), which checks the local OS.
 */
internal fun sanitizePath(path: String, executableName: String, isWindows: Boolean, nameWithoutExtension: String, windowsExtension: String): String {
  return if (path.endsWith(executableName)) {
    path
  }
  else if (path.endsWith(nameWithoutExtension) && isWindows) {
    "$path.$windowsExtension"
  }
  else {
    path + slash() + executableName
  }
}

/**
 * Absolute paths are taken as they are; relative ones are resolved under the task's working dir.
 */
internal fun resolvePath(it: String, runTask: RunTask): ProtocolPath =
  if (ProtocolPath.isAbsolutePath(it)) ProtocolPath.of(it)
  else runTask.workingDir.resolveChild(it).path

/**
 * The first path segment is taken as the package name, for example "pnpm" from
 * "pnpm/bin/pnpm.cjs". The parent of the package found by findNodeModulesPackage is the base, and
 * the full packagePath is resolved under it. The result is null unless that file exists.
 */
suspend fun resolveFromNodeModules(projectDir: FileAddress, packagePath: String?, fs: FsApi): ProtocolPath? {
  if (packagePath == null) return null
  val packageName = packagePath.split('/', '\\').firstOrNull() ?: return null
  val nodeModulesDir = projectDir.findNodeModulesPackage(packageName)?.parent() ?: return null
  return nodeModulesDir.resolveChild(packagePath)?.path?.takeIf { fs.exists(it) }
}

private fun slash(): String {
  return if (Os.local().isWindows) "\\" else "/"
}

/**
 * A value in the task's own environment wins over the exec service's environment. The result is
 * null if neither defines the variable.
 */
suspend fun getEnvVariable(runTask: RunTask, varName: String): String? {
  return runTask.environment[varName] ?: execService(runTask.workingDir)?.let { it.getEnvironment()[varName] }
}

/**
 * The RunNodeEntity is created inside a change transaction and set up by FailedRunNodeSetter
 * before its output is attached.
 */
suspend fun failedPanel(runTask: RunTask, text: String): RunOutput {
  val panel = change {
    newShared(RunNodeEntity::class, FailedRunNodeSetter(runTask))
  }
  return panel.runOutput(text)
}

private suspend fun RunNodeEntity.runOutput(text: String): RunOutput {
  // The first channel is buffered, so the send does not wait for a reader. It is closed after its
  // one blob so readers see the end of output. The second channel is created already closed and
  // empty.
  return RunOutput(this, ExecApiProcess(Channel<Blob>(Channel.BUFFERED).apply { send(Blob(text.encodeToByteArray())); close() }, Channel<Blob>().apply { close() }))
}

/**
 * Map plus replaces existing keys, so in debug mode NODE_OPTIONS overrides the task's own value,
 * and a given path replaces PATH.
 */
fun RunTask.augmentEnv(path: String? = null): Map<String, String> {
  val env = if (debug) {
    environment + ("NODE_OPTIONS" to "--inspect-brk=0")
  }
  else {
    environment
  }
  return path?.let { env + ("PATH" to it) } ?: env
}

/**
 * Registers eleven entities: four launchers, four debug-support types and three session starters,
 * with no starter for attach.
 */
fun ContributionScope.createNodeLaunchers() {
  new(NodeCommandLauncher::class, NodeJsCommandLauncherType)
  new(BrowserLauncher::class, BrowserLauncherType)
  new(NodeAttachLauncher::class, NodeAttachLauncherType)
  new(NpmCommandLauncher::class, NpmCommandLauncherType)
  new(DebugSupportEntity::class, DebugSupportNodeJsType)
  new(DebugSupportEntity::class, DebugSupportNpmType)
  new(DebugSupportEntity::class, DebugSupportBrowserType)
  new(DebugSupportEntity::class, DebugSupportNodeAttachType)
  new(NodeDebugSessionStarter::class, NodeDebugSessionStarterNodeJsType)
  new(NodeDebugSessionStarter::class, NodeDebugSessionStarterNpmType)
  new(NodeDebugSessionStarter::class, NodeDebugSessionStarterBrowserType)
}
