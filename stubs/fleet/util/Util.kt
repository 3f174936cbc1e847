// Stand-in for the editor's utilities (fleet.util).
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

fun <T> List<T>.singleOrNullOrThrow(): T? = when (size) {
  0 -> null
  1 -> single()
  else -> throw IllegalArgumentException("Collection contains more than one matching element: ${this[0]}, ${this[1]}")
}
