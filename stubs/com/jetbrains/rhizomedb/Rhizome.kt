// Stand-in for the editor's entity database (rhizomedb): a plain in-memory store of entities and their attributes.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

typealias EID = Int

interface Entity {
  val eid: EID
}

interface LegacyEntity : Entity

class Db {
  internal val entities = LinkedHashMap<EID, Entity>()
  internal val values = HashMap<EID, HashMap<Long, Any?>>()
  private val disposers = HashMap<EID, MutableList<() -> Unit>>()
  private val nextEid = AtomicInteger(1)

  /** Bumped on every write, so queries can be re-run. */
  val version = MutableStateFlow(0L)

  fun newEid(): EID = nextEid.getAndIncrement()

  fun changed() { version.value++ }

  /** Builds an entity: through `XGeneratedRegistrar` where the type has one, else the stand-in's own class. */
  fun <E : Entity> create(kClass: KClass<E>, init: E.() -> Unit): E = synchronized(this) {
    val registrar = runCatching { Class.forName(kClass.java.name + "GeneratedRegistrar") }.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val entity = if (registrar != null) {
      val schema = with(registrar.getField("INSTANCE").get(null) as SchemaRegistrar) { SchemaBuilder().registerSchema() }
      schema.create(newEid(), false) as E
    }
    else kClass.java.getDeclaredConstructor().newInstance()
    entity.init()
    entities[entity.eid] = entity
    changed()
    entity
  }

  fun delete(entity: Entity) {
    val actions = synchronized(this) {
      entities.remove(entity.eid) ?: return
      values.remove(entity.eid)
      changed()
      disposers.remove(entity.eid) ?: emptyList()
    }
    actions.forEach { it() }
  }

  /** Runs [action] when the entity is deleted, or at once when it is gone already. */
  fun onDelete(entity: Entity, action: () -> Unit) {
    val gone = synchronized(this) {
      (entity.eid !in entities).also { gone -> if (!gone) disposers.getOrPut(entity.eid) { mutableListOf() }.add(action) }
    }
    if (gone) action()
  }

  fun <E : Any> all(kClass: KClass<E>): List<E> = synchronized(this) { entities.values.filter { kClass.isInstance(it) }.map { kClass.java.cast(it) } }

  fun contains(entity: Entity): Boolean = synchronized(this) { entity.eid in entities }

  operator fun get(eid: EID, attribute: Long): Any? = synchronized(this) { values[eid]?.get(attribute) }

  operator fun set(eid: EID, attribute: Long, value: Any?) = synchronized(this) {
    values.getOrPut(eid) { HashMap() }[attribute] = value
    changed()
  }
}

class DbContext(val impl: Db) {
  companion object {
    val threadBound = DbContext(Db())
  }
}

val db: Db get() = DbContext.threadBound.impl

/** An attribute of a stand-in entity: reads and writes go through the store, which notices the change. */
class Attribute<T>(private var value: T) : ReadWriteProperty<Any?, T> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
    db.changed()
  }
}

open class ChangeScope {
  fun <E : Entity> new(kClass: KClass<E>, init: E.() -> Unit = {}): E = db.create(kClass, init)

  fun delete(entity: Entity) = db.delete(entity)
}

fun Entity.exists(): Boolean = db.contains(this)

inline fun <reified E : Entity, V> lookup(property: KProperty1<E, V>, value: V): List<E> = com.jetbrains.rhizomedb.impl.lookupImpl(db, property, value, E::class)
