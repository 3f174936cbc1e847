package fleet.plugins.javacript.workspace

// Service lines printed by the Node.js inspector
internal object DebugStrings : () -> Set<String> {
  /**
   * Matched as whole strings in a set, so wording must match exactly.
   */
  override fun invoke(): Set<String> = setOf(
    "For help, see: https://nodejs.org/en/docs/inspector",
    "Debugger attached.",
    "Waiting for the debugger to disconnect..."
  )
}
