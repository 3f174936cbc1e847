package fleet.plugins.javacript.workspace

import kotlin.text.Regex

// Matches a package.json line declaring pnpm (optionally versioned) as the package manager
internal object PnpmPackageManagerRegex : () -> Regex {
  override fun invoke(): Regex = """.*"packageManager"\s*:\s*"pnpm(@\d+\.\d+\.\d+(-.+)?)?".*""".toRegex()
}
