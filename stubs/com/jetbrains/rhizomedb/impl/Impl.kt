// Stand-in for the editor's entity database internals that generated entity code calls: schemas, attributes, lookups.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.db
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class BaseEntity(override val eid: EID, val entityClass: KClass<*>, val initialized: Boolean) : Entity {
  /** Stand-in entities of the editor are built without a registrar and take the next id. */
  constructor(entityClass: KClass<*>) : this(db.newEid(), entityClass, true)
}

interface EntityFactory {
  fun create(eid: EID, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder {
  val superclasses = mutableListOf<KClass<*>>()
}

private val attributes = ConcurrentHashMap<String, Int>()

fun RTsuperclass(schemaBuilder: SchemaBuilder, entityClass: KClass<*>) {
  schemaBuilder.superclasses.add(entityClass)
}

/** Attributes are known by their property's name. */
fun RTfindAttribute(schemaBuilder: SchemaBuilder, name: KProperty<*>): Int? =
  attributes.computeIfAbsent(name.name) { attributes.size + 1 }

fun RTaddPropertyToAttribute(schemaBuilder: SchemaBuilder, attr: Int, prop: KProperty<*>) {
}

fun RTget(entity: Entity, attribute: Long): Any? = db[entity.eid, attribute]

fun RTset(entity: Entity, attribute: Long, value: Any?) {
  db[entity.eid, attribute] = value
}

fun <E : Entity, V> lookupImpl(db: Db, property: KProperty1<E, V>, value: V, kClass: KClass<E>): List<E> =
  db.all(kClass).filter { property.get(it) == value }
