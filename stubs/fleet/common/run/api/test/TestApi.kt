// Stand-in for the editor's test tree (fleet.common.run.api.test): the tree of a run and its nodes with typed metadata.
package fleet.common.run.api.test

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.common.run.api.RunNodeEntity
import java.util.concurrent.ConcurrentHashMap

class TestTreeEntity : BaseEntity(TestTreeEntity::class) {
  var runNode: RunNodeEntity? by Attribute(null)
}

enum class TestStatus { RUNNING, PASSED, FAILED, SKIPPED }

class TestMetadataKey<T>(val name: String)

class TestMetadata {
  private val values = ConcurrentHashMap<TestMetadataKey<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: TestMetadataKey<T>): T? = values[key] as T?

  operator fun <T : Any> set(key: TestMetadataKey<T>, value: T) {
    values[key] = value
  }
}

class TestNodeEntity : BaseEntity(TestNodeEntity::class) {
  var tree: TestTreeEntity? by Attribute(null)
  var parent: TestNodeEntity? by Attribute(null)
  var name: String by Attribute("")
  var status: TestStatus by Attribute(TestStatus.RUNNING)
  var message: String? by Attribute(null)
  val metadata = TestMetadata()
}
