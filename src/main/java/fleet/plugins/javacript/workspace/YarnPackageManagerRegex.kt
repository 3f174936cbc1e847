package fleet.plugins.javacript.workspace

import kotlin.text.Regex

// Matches a package.json line declaring yarn (optionally versioned) as the package manager
internal object YarnPackageManagerRegex : () -> Regex {
  override fun invoke(): Regex = """.*"packageManager"\s*:\s*"yarn(@\d+\.\d+\.\d+(-.+)?)?".*""".toRegex()
}
