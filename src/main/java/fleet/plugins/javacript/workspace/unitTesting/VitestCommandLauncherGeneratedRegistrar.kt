/*
 * Registers VitestCommandLauncher's schema by declaring the superclass chain LegacyEntity,
 * RunTaskLauncher and VitestCommandLauncher, then maps VitestCommandLauncher::type onto the
 * attribute already registered for RunTaskLauncher::type.
 */
package fleet.plugins.javacript.workspace.unitTesting

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

public object VitestCommandLauncherGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
      RTsuperclass(this, LegacyEntity::class)
      run {
        RTsuperclass(this, RunTaskLauncher::class)
        run {
          RTsuperclass(this, VitestCommandLauncher::class)
          run {
            // If the attribute is not found, this mapping is skipped silently.
            RTfindAttribute(this, RunTaskLauncher::type)?.let { attrId ->
              RTaddPropertyToAttribute(this, attrId, VitestCommandLauncher::type)
            }
          }
        }
      }
      // Unlike the lookup above, the !! here throws when the type attribute is missing, so
      // registration fails.
      return VitestCommandLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
    }
}
