/*
 * Deletes each run node held as a map value within a change; keys are ignored and the map is not
 * emptied.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity

internal class DeleteChildNodes(
  private val childNodes: MutableMap<Int, RunNodeEntity>,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    childNodes.forEach { changeScope.delete(entity = it.value) }
  }
}
