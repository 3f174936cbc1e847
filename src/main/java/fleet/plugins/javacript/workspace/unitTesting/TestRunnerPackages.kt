package fleet.plugins.javacript.workspace.unitTesting

/**
 * A test runner's package in node_modules, the script that starts it and the options that go
 * before all others.
 */
internal class TestRunnerPackage(
  val packageName: String,
  val binFilePath: String,
  val initialTestRunnerCliOptions: List<String> = emptyList(),
)

internal val jestPackages = listOf(TestRunnerPackage("jest", "bin/jest.js"), TestRunnerPackage("jest-cli", "bin/jest.js"))

internal val vitestPackages = listOf(TestRunnerPackage("vitest", "vitest.mjs"))

internal val mochaPackages = listOf(TestRunnerPackage("mocha", "bin/mocha.js"))
