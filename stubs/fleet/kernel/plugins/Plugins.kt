// Stand-in for the editor's plug-in API (fleet.kernel.plugins): the plug-in, its key, its scope and its contributions.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.db
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/** Where a plug-in registers its entities while it loads. */
class ContributionScope : ChangeScope()

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope {
  /** Starts the change at once; it runs through unless the store is busy. */
  fun changeAsync(block: ChangeScope.() -> Unit): Job = launch(start = CoroutineStart.UNDISPATCHED) { change(block) }
}

/** The scopes of the loaded plug-ins, by key; the editor fills it when it loads a plug-in. */
val pluginScopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

fun Plugin.Key<*>.findPluginScope(): PluginScope = pluginScopes.getValue(this)

/** Runs [action] when the entity is deleted, or at once when it is gone already. */
fun Entity.onDispose(scope: CoroutineScope, action: () -> Unit) = db.onDelete(this, action)
