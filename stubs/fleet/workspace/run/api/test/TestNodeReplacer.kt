// Stand-in for the editor's test-node replacers (fleet.workspace.run.api.test): what matches test nodes across runs.
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.protocol.run.TaskType

interface TestNodeReplacer

interface IdentifierBasedTestNodeReplacer : TestNodeReplacer {
  fun getRunIndependentIdentifier(node: TestNodeEntity): String?
}

class TestNodeReplacerEntity : BaseEntity(TestNodeReplacerEntity::class) {
  var type: TaskType by Attribute(TaskType(""))
  var provider: () -> TestNodeReplacer by Attribute({ object : TestNodeReplacer {} })
}
