// Stand-in for the editor's kernel (fleet.kernel): changes to the in-memory entity store, sagas and store queries.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.db
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** A change runs under the store's lock; the block does not suspend. */
suspend fun <T> change(block: ChangeScope.() -> T): T = synchronized(db) { ChangeScope().block() }

/** The scope in which entities shared with every frontend are made. */
class SharedChangeScope : ChangeScope()

fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = SharedChangeScope().block()

fun <E : Entity> ChangeScope.newShared(kClass: KClass<E>, init: E.() -> Unit): E = new(kClass, init)

fun <T> CoroutineScope.saga(block: suspend CoroutineScope.() -> T): Job = launch { block() }

/** Runs [block] while [condition] holds; gives null when it stops holding first. */
suspend fun <T> tryWithCondition(condition: () -> Boolean, block: suspend CoroutineScope.() -> T): T? = coroutineScope {
  if (!condition()) return@coroutineScope null
  val work = async { block() }
  val watcher = launch {
    db.version.first { !condition() }
    work.cancel()
  }
  try {
    work.await()
  }
  catch (e: CancellationException) {
    if (work.isCancelled && isActive) null else throw e
  }
  finally {
    watcher.cancel()
  }
}

suspend fun <T : Any> waitForNotNull(block: () -> T?): T = db.version.map { block() }.first { it != null }!!

/** The query's result, again after each change of the store that alters it. */
fun <T> queryAsFlow(query: () -> T): Flow<T> = db.version.map { query() }.distinctUntilChanged()
