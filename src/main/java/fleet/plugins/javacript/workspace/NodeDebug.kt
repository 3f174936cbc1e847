package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.lookup
import fleet.api.RemoteProcess
import fleet.api.isWindows
import fleet.api.readAllBytes
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.topology.Host
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.javascript.protocol.NodeJsTask
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.plugins.javascript.common.node.NodeInterpreter
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.run.RunTask
import fleet.rpc.client.RpcClientException
import fleet.util.UID
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.RunOutput
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Built once, on first access, from DebugStrings.
 */
val debugStrings: Set<String> by lazy {
  DebugStrings()
}

fun parseConnectionOptionsOrNull(initialInput: String, pid: Int?, windows: Boolean): NodeDebuggerOptions? {
  // This parsing logic relies on the --inspect passed to node process.
  // Current example: "Debugger listening on ws://127.0.0.1:56535/699d57a9-7d15-4365-8830-fbab2b3a839d"
  val line = if (!initialInput.contains("\n")) initialInput
             else initialInput.substring(0, initialInput.indexOf("\n")).trim()
  val indexOfProto = line.indexOf("ws://")
  if (indexOfProto < 0) return null
  val addressString = line.substring(indexOfProto).trimEnd()
  // A comma bounds the backward colon search; without one the search starts at the last character.
  val hostEndIndex = addressString.indexOf(',').takeIf { it >= 0 } ?: addressString.length - 1
  val lastColonIndex = addressString.lastIndexOf(":", hostEndIndex).takeIf { it != -1 } ?: return null
  val path = addressString.indexOf('/', lastColonIndex).takeIf { it != -1 } ?: return null
  val port = addressString.substring(lastColonIndex + 1, path).trim().toIntOrNull() ?: run {
    KLoggers.logger(NodeJsTask::class).warn { "Failed to parse port number from line: $line" }
    return null
  }
  var host = addressString.substring("ws://".length, lastColonIndex)
  if (windows) {
    // there can be more than one colon
    var colon = host.lastIndexOf(':')
    var attempts = 0
    while (colon > 0 && attempts < 10) {
      val possibleV6Colon = host.indexOf("::", colon)
      if (colon != possibleV6Colon) {
        host = host.substring(0, colon)
        colon = host.lastIndexOf(':')
      } else {
        colon = host.lastIndexOf(':', possibleV6Colon - 1)
      }
      attempts++
    }
  }

  return NodeDebuggerOptions(
    host = host,
    port = port,
    sessionId = addressString.substring(path + 1).trim(),
    pid = pid,
    windows = windows,
  )
}

/**
 * Any decoding failure, including a shape mismatch, yields null, so the caller can try another
 * type.
 */
private inline fun <reified T> JsonElement.tryDecode() = try {
  Json.decodeFromJsonElement<T>(this)
}
catch (e: Throwable) { null }

/**
 * Returns the node's existing session when its stored parameters carry the same port as
 * debuggerAddress. Otherwise it creates a session: on the node itself when it has none, else on a
 * child node reused or created for that port.
 */
suspend fun getOrCreateDebugSessionEntity(
  node: RunNodeEntity,
  debuggerAddress: NodeDebuggerOptions,
  childNodes: MutableMap<Int, RunNodeEntity>,
): DebugSessionEntity {
  // The id is freshly random, so it reaches an existing entity only through the equality check
  // below.
  val sessionId = DebugSessionId(UID.random())
  val existingEntity = lookup(DebugSessionEntity::runNode, node).firstOrNull()
                       ?: return change {
                         shared(DebugSessionForExistingNode(node = node, debuggerAddress = debuggerAddress, sessionId = sessionId))
                       }
  if (
    existingEntity.debugSessionId == sessionId 
    || (
      // if ports are the same — we don't need to create a new node
      existingEntity.parameters.tryDecode<NodeDebuggerOptions>()?.port == debuggerAddress.port
      ||  existingEntity.parameters.tryDecode<NodeDebuggerChildProcess>()?.port == debuggerAddress.port
    )
  ) {
    return existingEntity
  }
  // Reusing the node from childNodes keeps one child node per port across calls, and putIfAbsent
  // records a newly created one.
  val newNode = childNodes[debuggerAddress.port] ?: change {
    shared(
      NewDebugNodeEntity(
        node, debuggerAddress
      )
    )
  }
  childNodes.putIfAbsent(debuggerAddress.port, newNode)
  return change { shared(DebugSessionForNewNode(newNode, debuggerAddress, sessionId)) }
}

suspend fun createDebugSession(
  previousOutput: RunOutput,
  debuggerOptions: NodeDebuggerOptions,
  childNodes: MutableMap<Int, RunNodeEntity>,
  childListenerJob: Job,
  pluginScope: PluginScope,
  onDispose: suspend () -> Unit
) {
  // The disposal hook cancels the child listener first so it stops adding to childNodes. It then
  // deletes the child nodes, clears the map, and runs onDispose in a new coroutine of the plugin
  // scope.
  getOrCreateDebugSessionEntity(previousOutput.runNodeEntity, debuggerOptions, childNodes).onDispose(pluginScope) {
    childListenerJob.cancel()
    pluginScope.changeAsync(DeleteChildNodes(childNodes))
    childNodes.clear()
    pluginScope.launch(block = DisposeAction(onDispose))
  }
}

private suspend fun handleChildProcesses(
  parent: RemoteProcess,
  host: Host?,
  runTask: RunTask,
  childInfos: MutableMap<Int, NodeDebuggerChildProcess>,
  mainProcessPort: Int?,
) {
  if (host == null) return
  coroutineScope {
    for (child in parent.children ?: emptyList()) {
      if (child.name.contains("node", ignoreCase = true)) {
        // Ports of node-named children are keyed by port, excluding the main process's port, so a
        // later finding for the same port overwrites an earlier one.
        getNodeProcessPorts(host, child.pid, runTask.workingDir.path.joinToString()).forEach { port ->
          if (mainProcessPort == null || port != mainProcessPort) {
            childInfos[port] = NodeDebuggerChildProcess(port, child.pid)
          }
        }
      }
    }
  }
}

private suspend fun attachChildren(
  childInfos: MutableMap<Int, NodeDebuggerChildProcess>,
  runTask: RunTask,
  childNodes: MutableMap<Int, RunNodeEntity>,
) {
  // Ports already in childNodes are skipped, so each child is attached once. The map is cleared
  // afterwards so each round starts from fresh findings.
  childInfos.values.forEach { debuggerParams ->
    if (debuggerParams.port !in childNodes) {
      change { shared(ChildRunNodeEntity(runTask, debuggerParams)) }.let {
        childNodes[debuggerParams.port] = it
        change { shared(AttachChildDebugSession(it, debuggerParams)) }
      }
    }
  }
  childInfos.clear()
}

suspend fun childListener(
  mainProcessPid: Int?,
  mainProcessPort: Int?,
  host: Host?,
  childNodes: MutableMap<Int, RunNodeEntity>,
  runTask: RunTask,
  childInfos: MutableMap<Int, NodeDebuggerChildProcess>,
) {

  // This loop is forever; it stops only when the job running it is cancelled
  while (true) {
    // The port is a parameter, so a null port keeps the loop idling every half second until the
    // job is cancelled.
    if (mainProcessPort == null) {
      delay(500)
      continue
    }

    if (mainProcessPid != null) {
      val parentProcess = try {
        host?.exec?.getProcessInfo(mainProcessPid)
      }
      catch (e: RpcClientException) {
        KLoggers.logger(NodeCommandLauncher::class).warn(e, "Cannot get process info for the parent process")
        null
      }

      parentProcess?.let { handleChildProcesses(it, host, runTask, childInfos, mainProcessPort) }
    }

    // give the process some time to start child ones
    delay(2_000)
    attachChildren(childInfos, runTask, childNodes)
  }
}

suspend fun getNodeProcessPorts(host: Host, pid: Int, workingDir: String): Set<Int> {
  // Command output collects in this buffered channel and is read only after the exit code is
  // awaited, so the listing is complete.
  val channel = Channel<ByteArray>(Channel.BUFFERED)
  try {
    val portListing = if (host.os.isWindows) {
      host.exec.exec("netstat", listOf("-ano", "-p", "TCP"), workingDir, channel = channel)
    }
    else {
      // -P keeps ports numeric, and the pid and LISTEN filters limit output to this process's
      // listening TCP sockets. The Windows netstat call has no pid filter, so filtering happens
      // below.
      host.exec.exec("lsof", listOf("-P", "-p", pid.toString(), "-iTCP", "-sTCP:LISTEN"), workingDir, channel = channel)
    }
    portListing.getOrNull()?.exitCode?.await()
  }
  catch (e: RpcClientException) {
    KLoggers.logger(NodeInterpreter::class).warn(e, "Cannot detect child process port")
    return emptySet()
  }
  // keep the lines of the given pid and take the number after the first colon as the port;
  // netstat also lists connections, so on Windows only listening sockets (foreign port 0) count
  return channel.readAllBytes().decodeToString().split("\n")
    .map { it.trim() }
    .filter { it.contains(" $pid ") || it.endsWith(" $pid") }
    .filter { !host.os.isWindows || it.split(Regex("\\s+")).getOrNull(2)?.endsWith(":0") == true }
    .mapNotNull {
      val start = it.indexOf(':')
      val stop = if (start <= 0) -1 else it.indexOf(' ', start)
      if (start >= 0) {
        if (stop > 0) {
          it.substring(start + 1, stop).toIntOrNull()
        }
        else {
          it.substring(start + 1).toIntOrNull()
        }
      }
      else null
    }
    .toSet()
}

/**
 * Starts the suspending overload of the same name as a saga in the plugin scope and returns
 * without waiting.
 */
fun watchProcessAndStartNodeDebugIfNotYet(pluginScope: PluginScope, proc: RunOutput, host: Host, runTask: RunTask, urlInBrowser: String? = null) {
  pluginScope.saga { watchProcessAndStartNodeDebugIfNotYet(proc, host, runTask, urlInBrowser) }
}
