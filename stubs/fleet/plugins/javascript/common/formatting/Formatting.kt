// Stand-in for the JS plug-in's formatting module (fleet.plugins.javascript.common.formatting): the ESLint and StyleLint tools.
package fleet.plugins.javascript.common.formatting

import fleet.common.code.formatter.ExternalReformatTool

val esLint = ExternalReformatTool(
  "ESLint", "eslint", "eslint.mode", "eslint.glob",
  listOf("eslint.config.js", "eslint.config.mjs", "eslint.config.cjs", ".eslintrc", ".eslintrc.js", ".eslintrc.json"),
)

val styleLint = ExternalReformatTool(
  "StyleLint", "stylelint", "stylelint.mode", "stylelint.glob",
  listOf("stylelint.config.js", "stylelint.config.mjs", ".stylelintrc", ".stylelintrc.json", ".stylelintrc.js"),
)
