package fleet.plugins.javacript.workspace

/**
 * The executable's name on each OS; a nightly suffix gives a channel's name, as "chrome-beta".
 */
internal class BrowserExecutableName(
  val windows: String,
  val macos: String,
  val linux: String,
  val nightlySuffixes: List<String> = emptyList(),
)

/**
 * A browser that the browser launcher starts: its kind as a task names it, its executable, its
 * folder under the Windows program folders and the options it always gets.
 */
internal class BrowserExecutable(
  val browserKind: String,
  val executableName: BrowserExecutableName,
  val dirOnWindows: String?,
  val defaultOptions: List<String>,
)

private val chromiumDefaultOptions = listOf("--no-first-run", "--no-default-browser-check")

internal val browserExecutables: List<BrowserExecutable> = listOf(
  BrowserExecutable(
    browserKind = "chrome",
    executableName = BrowserExecutableName("chrome", "Google Chrome", "google-chrome", listOf("beta", "dev", "canary", "unstable")),
    dirOnWindows = "Google\\Chrome\\Application",
    defaultOptions = chromiumDefaultOptions,
  ),
  BrowserExecutable(
    browserKind = "edge",
    executableName = BrowserExecutableName("msedge", "Microsoft Edge", "microsoft-edge", listOf("beta", "dev", "canary")),
    dirOnWindows = "Microsoft\\Edge\\Application",
    defaultOptions = chromiumDefaultOptions,
  ),
)
