// Stand-in for the editor's logging (fleet.util.logging): warnings go to stderr.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  fun warn(message: String) = System.err.println("WARN $name: $message")
  fun warn(e: Throwable, message: String) = warn("$message: $e")
  fun warn(message: () -> String) = warn(message())
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.java.simpleName)
}
