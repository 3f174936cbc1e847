package fleet.plugins.javacript.workspace

import fleet.api.FileAddress
import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Match
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.javascript.common.typeScriptAutoRecompileKey
import fleet.plugins.javascript.common.typeScriptNodeOptionsKey
import fleet.plugins.javascript.common.formatting.esLint
import fleet.plugins.javascript.common.formatting.styleLint
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

import kotlin.time.Duration.Companion.milliseconds

const val IS_TYPESCRIPT_PROJECT: String = "IS_TYPESCRIPT_PROJECT"

private val jsReformatTools: List<ExternalReformatTool> =
  listOf(esLint, styleLint)

interface JavaScriptProjectConfigurator : ProjectConfiguratorEntity {
  override val id: ConfiguratorId get() = JAVASCRIPT_CONFIGURATOR_ID
  override suspend fun discoverProjectDirectories(
    matches: Set<FileAddress>,
    root: SharedWorkspaceRootEntity,
  ): List<FileAddress> {
    return super.discoverProjectDirectories(matches, root)
  }
  // Returns an empty flow, so project directories come only from discoverProjectDirectories and
  // are not tracked afterwards.
  override fun watchProjectDirectories(
    matches: Set<FileAddress>,
    root: SharedWorkspaceRootEntity,
  ): Flow<Match<Set<FileAddress>>> {
    return emptyFlow()
  }

  override suspend fun prepareBackendForProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    installJavaScriptServicesForRoot(projectRootEntity)
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    // 75.milliseconds.inWholeMilliseconds is 75, passed as a plain Long.
    withRetryAfterDelay(75.milliseconds.inWholeMilliseconds) {
      serveProjectRootViaDap(projectRootEntity)
    }
    // Runs only after serveProjectRootViaDap has returned, so the marker attribute is added after
    // the root is served.
    projectRootEntity.addAttributeInTimeline(
      IS_TYPESCRIPT_PROJECT,
      "",
      hub = KernelService.globalWorkspace(),
    )
  }

  override val label: String
    get() = "JavaScript"

  override val projectFilePatterns: List<Pattern>
    get() =
      listOf(
        Pattern.longExtensionPattern(".js"),
        Pattern.longExtensionPattern(".jsx"),
        Pattern.longExtensionPattern(".ts"),
        Pattern.longExtensionPattern(".tsx"),
        Pattern.longExtensionPattern(".json"),
      )
}

fun ContributionScope.registerJavaScriptProjectConfigurator() {
  new(JavaScriptProjectConfigurator::class)

  // Each reformat tool adds its mode and glob keys, so two tools plus two TypeScript keys give at
  // most six; toSet drops duplicates.
  val settingsKeys : Set<String> =  (
    jsReformatTools.flatMap { listOf(it.modeSettingsKeyName, it.globSettingsKeyName) }
    + typeScriptAutoRecompileKey.key
    + typeScriptNodeOptionsKey.key
  ).toSet()

  // These keys get elevated permission in the per-root settings worker.
  createProjectRootSettingsWorker(
    mode = "intellij",
    elevatedPermissionSettings = settingsKeys,
    configuratorId = JAVASCRIPT_CONFIGURATOR_ID,
  )
}
