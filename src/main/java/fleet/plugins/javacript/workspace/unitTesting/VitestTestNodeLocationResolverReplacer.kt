package fleet.plugins.javacript.workspace.unitTesting

import fleet.common.run.api.test.TestNodeEntity
import fleet.plugins.javascript.common.JsTestEventPayload
import fleet.plugins.javascript.common.getFullName
import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer

internal object VitestTestNodeLocationResolverReplacer : IdentifierBasedTestNodeReplacer {
  // Identifies a node across runs by its file name followed by its full test name.
  override fun getRunIndependentIdentifier(node: TestNodeEntity): String? {
    // Nodes without JsTestEventPayload metadata yield null, so they get no run-independent
    // identifier and cannot be matched across runs.
    return node.metadata[JsTestEventPayload.KEY]?.let {
      it.fileName + it.getFullName()
    }
  }
}
