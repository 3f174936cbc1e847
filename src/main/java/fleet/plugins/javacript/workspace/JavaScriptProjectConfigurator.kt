/*
 * Finds JavaScript project roots and records on each one whether it uses TypeScript. The parent
 * directories of matched package.json or tsconfig.json files are passed through rootDirectories.
 * Serving a root writes the IS_TYPESCRIPT_PROJECT flag into its metadata. Registration creates the
 * configurator entity and a settings worker. That worker's elevated settings are the reformat
 * tools' mode and glob keys plus the TypeScript recompile and Node options keys.
 */
package fleet.plugins.javacript.workspace

import fleet.api.FileAddress
import fleet.api.child
import fleet.api.exists
import fleet.api.parent
import fleet.api.readFile
import fleet.api.rootDirectories
import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.common.project.setMeta
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Match
import fleet.kernel.waitForNotNull
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.javascript.common.typeScriptAutoRecompileKey
import fleet.plugins.javascript.common.typeScriptNodeOptionsKey
import fleet.plugins.javascript.common.formatting.esLint
import fleet.plugins.javascript.common.formatting.styleLint
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.JsonPrimitive

/**
 * Metadata key under which serveProjectRoot stores a boolean JSON primitive.
 */
const val IS_TYPESCRIPT_PROJECT: String = "IS_TYPESCRIPT_PROJECT"

private val jsReformatTools: List<ExternalReformatTool> =
  listOf(esLint, styleLint)

internal interface JavaScriptProjectConfigurator : ProjectConfiguratorEntity {


  override val id: ConfiguratorId
    get() = JAVASCRIPT_CONFIGURATOR_ID

  // Matched files without a parent are dropped by mapNotNull, and duplicate parents collapse in
  // the set.
  @Suppress("DEPRECATION")
  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> =
    rootDirectories(matches.mapNotNull { it.parent() }.toSet()).toList()

  override fun watchProjectDirectories(
    matches: Set<FileAddress>,
    root: SharedWorkspaceRootEntity,
  ): Flow<Match<Set<FileAddress>>> {
    // No change stream is offered; the returned flow completes without emitting.
    return emptyFlow()
  }

  // Matches the mode passed to createProjectRootSettingsWorker below.
  override val label: String
    get() = "intellij"

  override val projectFilePatterns: List<Pattern>
    get() = listOf(
      Pattern("package.json"),
      Pattern("tsconfig.json")
    )

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    projectRootEntity.setMeta(IS_TYPESCRIPT_PROJECT, JsonPrimitive(hasTypeScript(projectRootEntity.fileAddress)), JAVASCRIPT_CONFIGURATOR_ID)
  }

  private suspend fun hasTypeScript(sharedProjectRootAddress: FileAddress): Boolean {
    // Suspends until a filesystem service exists for this root.
    val fsApi = waitForNotNull { fsService(sharedProjectRootAddress) }
    // A tsconfig.json in the root is enough to count as TypeScript.
    if (fsApi.exists(sharedProjectRootAddress.child("tsconfig.json").path)) {
      return true
    }
    // Otherwise the package.json text is searched for the quoted word typescript, and any
    // occurrence counts. A missing or unreadable file yields false through getOrNull.
    return fsApi.readFile(sharedProjectRootAddress.child("package.json").path).getOrNull()?.decodeToString()?.contains("\"typescript\"") == true
  }
}

fun ContributionScope.registerJavaScriptProjectConfigurator() {
  new(JavaScriptProjectConfigurator::class)

  // Turned into a set, so a key name that appears twice is kept once.
  val settingsKeys : Set<String> =  (
    jsReformatTools.flatMap { listOf(it.modeSettingsKeyName, it.globSettingsKeyName) }
    + typeScriptAutoRecompileKey.key
    + typeScriptNodeOptionsKey.key
  ).toSet()

  createProjectRootSettingsWorker(
    mode = "intellij",
    elevatedPermissionSettings = settingsKeys,
    configuratorId = JAVASCRIPT_CONFIGURATOR_ID,
  )
}
