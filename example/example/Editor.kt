// The editor's part, and no more: loads the plug-in, opens a folder as a workspace, runs a task through the
// registered launcher and output processors, and acts as the debugger of the debug sessions that a run makes.
package example

import com.jetbrains.rhizomedb.db
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.ServiceStatus
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.ProjectRootService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.pluginScopes
import fleet.kernel.queryAsFlow
import fleet.plugins.javascript.common.FleetJSService
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.workspace.api.ToolchainEntity
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer
import fleet.workspace.run.api.test.TestNodeReplacerEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.FileSystems
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

const val PLUGIN_CLASS = "fleet.plugins.javacript.workspace.JSWorkspacePlugin"

/** What a run printed, with the debug sessions it made. */
class RunReport(val text: String, val runNode: RunNodeEntity, val sessions: List<DebugSessionEntity>)

object Editor {
  private val openedFolders = ConcurrentHashMap<String, List<SharedProjectRootEntity>>()
  private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
  private val sockets = ConcurrentHashMap<DebugSessionEntity, WebSocket>()

  /** Loads the plug-in by its class, as an editor does: its scope, then its `load`. */
  fun loadPlugin(className: String = PLUGIN_CLASS): PluginScope {
    val plugin = Class.forName(className).getDeclaredConstructor().newInstance() as Plugin<*>
    pluginScopes[plugin.key]?.let { return it }
    val scope = PluginScope(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    pluginScopes[plugin.key] = scope
    synchronized(db) { with(plugin) { ContributionScope().load(scope) } }
    return scope
  }

  /** Opens [dir] as a workspace: its project roots, a ready JS service for each, and what each toolchain offers there. */
  suspend fun open(dir: File): List<SharedProjectRootEntity> = openedFolders[dir.canonicalPath] ?: run {
    loadPlugin()
    val host = Host.local
    val workspace = change { new(SharedWorkspaceRootEntity::class) { fileAddress = FileAddress(host.hostId, ProtocolPath.of(dir.canonicalPath)) } }
    val roots = mutableListOf<SharedProjectRootEntity>()
    for (configurator in db.all(ProjectConfiguratorEntity::class)) {
      val matchers = configurator.projectFilePatterns.map { FileSystems.getDefault().getPathMatcher("glob:${it.glob}") }
      val matches = dir.canonicalFile.walk().onEnter { it.name != "node_modules" }
        .filter { file -> file.isFile && matchers.any { it.matches(file.toPath().fileName) } }
        .map { FileAddress(host.hostId, ProtocolPath.of(it.path)) }.toSet()
      for (address in configurator.discoverProjectDirectories(matches, workspace)) {
        val root = change {
          new(SharedProjectRootEntity::class) {
            fileAddress = address
            configuratorId = configurator.id
          }.also { root ->
            val service = new(FleetJSService::class) {
              provider = "js-service-${root.id}"
              this.root = root
            }
            new(SharedProjectRootStatusEntity::class) {
              this.root = root
              status = ServiceStatus.Ready
              projectRootService = ProjectRootService(service.provider)
            }
          }
        }
        configurator.serveProjectRoot(root)
        roots += root
      }
    }
    roots.forEach { collectToolchains(it) }
    roots.also { openedFolders[dir.canonicalPath] = it }
  }

  /** Asks every registered toolchain that applies to [root] for what it offers there. */
  suspend fun collectToolchains(root: SharedProjectRootEntity) {
    for (toolchain in db.all(ToolchainEntity::class)) {
      toolchain.offered[root] = if (!toolchain.appliesTo(root)) emptyList()
      else withTimeoutOrNull(30_000) {
        channelFlow<List<ToolchainDescription>> { toolchain.producer(this, root) }.firstOrNull()
      } ?: emptyList()
      db.changed()
    }
  }

  /** The `open` command's report: each root, its TypeScript meta and the toolchains offered there. */
  suspend fun describe(roots: List<SharedProjectRootEntity>): String = buildString {
    for (root in roots) {
      appendLine("${root.fileAddress.path} IS_TYPESCRIPT_PROJECT=${root.meta["IS_TYPESCRIPT_PROJECT"]?.actualValue}")
      for (toolchain in db.all(ToolchainEntity::class)) {
        for (description in toolchain.offered[root].orEmpty()) {
          val version = description.version?.let { CoroutineScope(Dispatchers.IO).it() }
          appendLine("  ${toolchain.key.id}: ${description.name}${version?.let { " $it" } ?: ""} ${description.fileAddress.path}")
        }
      }
    }
  }

  /**
   * Runs a task of [type] in [dir], with the run configuration's environment [env], through the registered
   * launcher and output processors of that type, handing what it prints to [print] as it comes.
   */
  suspend fun run(
    type: String, task: JsonElement, dir: File, debug: Boolean = false, env: Map<String, String> = emptyMap(), print: (String) -> Unit = {},
  ): RunReport {
    open(dir)
    val text = StringBuffer()
    val out = { s: String -> text.append(s); print(s) }
    val taskType = TaskType(type)
    val runTask = RunTask(taskType, task, type, FileAddress(Host.local.hostId, ProtocolPath.of(dir.canonicalPath)), env, debug)
    val launcher = db.all(RunTaskLauncher::class).first { it.type == taskType }
    var output = launcher.launch(runTask) ?: error("The launcher of $type gave no output")
    for (processor in db.all(RunTaskOutputProcessor::class).filter { it.type == taskType }.sortedBy { it.order ?: 0 }) {
      output = processor.processOutput(runTask, output).output
    }
    val node = output.runNodeEntity
    val sessions = mutableListOf<DebugSessionEntity>()
    var status = node.status
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    scope.launch {
      queryAsFlow { db.all(DebugSessionEntity::class) }.collect { all ->
        for (session in all.filter { it !in sessions }) {
          sessions += session
          out("debug session on \"${session.runNode.title}\": ${session.parameters}\n")
          launch { debug(session, node) }
        }
      }
    }
    scope.launch {
      // An attached process that ends stops its run node; then its sessions end too.
      queryAsFlow { node.status }.first { it != RunNodeStatus.RUNNING }
      status = node.status
      sessions.toList().forEach { endSession(it) }
    }
    for (blob in output.execApiProcess.stdout) out(blob.bytes.decodeToString())
    val exitCode = output.execApiProcess.takeIf { it.pid != null }?.let { withTimeoutOrNull(5_000) { it.termination.await() } }
    if (node.status != RunNodeStatus.RUNNING) status = node.status
    scope.cancel()
    sessions.toList().forEach { endSession(it) }
    if (!text.endsWith("\n")) out("\n")
    out("run node \"${node.title}\": $status${exitCode?.let { " (exit code $it)" } ?: ""}\n")
    db.all(TestTreeEntity::class).filter { it.runNode == node }.forEach { out(testTree(it, taskType)) }
    return RunReport(text.toString(), node, sessions)
  }

  private fun testTree(tree: TestTreeEntity, type: TaskType): String = buildString {
    val replacer = db.all(TestNodeReplacerEntity::class).firstOrNull { it.type == type }?.provider?.invoke() as? IdentifierBasedTestNodeReplacer
    val nodes = db.all(TestNodeEntity::class).filter { it.tree == tree }
    fun print(parent: TestNodeEntity?, indent: String) {
      for (node in nodes.filter { it.parent == parent }) {
        appendLine("$indent${node.name} [${node.status}]${replacer?.getRunIndependentIdentifier(node)?.let { " id=$it" } ?: ""}")
        node.message?.let { message -> appendLine("$indent  ${message.lines().first()}") }
        print(node, "$indent  ")
      }
    }
    appendLine("test tree:")
    print(null, "  ")
  }

  /**
   * Acts as the debugger: attaches to the inspector and lets the paused process run; the session ends once
   * the script is done, the run's own session without letting go, so that the plug-in stops the process.
   * A browser session, which this debugger cannot drive, ends at once.
   */
  private suspend fun debug(session: DebugSessionEntity, runNode: RunNodeEntity) {
    val parameters = session.parameters.jsonObject
    if (parameters["url"]?.let { it !is kotlinx.serialization.json.JsonNull } == true) return endSession(session)
    val port = parameters["port"]!!.jsonPrimitive.int
    val host = parameters["host"]?.jsonPrimitive?.content ?: "127.0.0.1"
    val sessionId = parameters["sessionId"]?.jsonPrimitive?.content.orEmpty()
    val address = if (sessionId.isNotEmpty()) "ws://$host:$port/$sessionId" else {
      val list = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body()
      Json.parseToJsonElement(list).jsonArray.first().jsonObject["webSocketDebuggerUrl"]!!.jsonPrimitive.content
    }
    val socket = http.newWebSocketBuilder().buildAsync(URI(address), object : WebSocket.Listener {
      override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        if (data.contains("\"Runtime.executionContextDestroyed\"")) runBlocking { endSession(session, letGo = session.runNode != runNode) }
        return super.onText(webSocket, data, last)
      }
    }).get()
    sockets[session] = socket
    socket.sendText("""{"id":1,"method":"Runtime.enable"}""", true).get()
    socket.sendText("""{"id":2,"method":"Runtime.runIfWaitingForDebugger"}""", true).get()
  }

  /** Ends a debug session as a user would: the session entity goes, and the debugger lets go where [letGo]. */
  suspend fun endSession(session: DebugSessionEntity, letGo: Boolean = true) {
    sockets.remove(session)?.takeIf { letGo }?.let { runCatching { it.sendClose(WebSocket.NORMAL_CLOSURE, "").get() } }
    change { if (session.eid in db.all(DebugSessionEntity::class).map { it.eid }) delete(session) }
  }
}

fun main(args: Array<String>): Unit = runBlocking {
  val debug = "--debug" in args
  val rest = args.filter { it != "--debug" }
  when (rest.firstOrNull()) {
    "open" -> print(Editor.describe(Editor.open(File(rest[1]))))
    "run" -> {
      val task = Json.parseToJsonElement(File(rest[2]).readText())
      Editor.run(rest[1], task, File(rest.getOrElse(3) { "." }), debug) { print(it); System.out.flush() }
    }
    else -> System.err.println("usage: open DIR | run [--debug] TYPE TASK-JSON-FILE [DIR]")
  }
  // The plug-in's work still under way (a browser's profile folder being deleted ...) ends before the program does.
  withTimeoutOrNull(10_000) { pluginScopes.values.forEach { scope -> scope.coroutineContext.job.children.forEach { it.join() } } }
  exitProcess(0)
}
