/*
 * Registers the BrowserLauncher entity schema by declaring its supertypes, reusing the
 * RunTaskLauncher type attribute and returning a factory that holds that attribute's id.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskLauncher

object BrowserLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, BrowserLauncher::class)
    // todo: how will it behave if multiple registrars would extend the same attribute?
    val `attr$RunTaskLauncher-type` = RTfindAttribute(this, RunTaskLauncher::type)
    // BrowserLauncher::type is attached only when the RunTaskLauncher type attribute is found, so
    // both properties map to one attribute.
    if (`attr$RunTaskLauncher-type` != null) {
      RTaddPropertyToAttribute(this, `attr$RunTaskLauncher-type`, BrowserLauncher::type)
    }
    // The attribute is looked up again and asserted non-null, so registration throws if
    // RunTaskLauncher::type is absent.
    return BrowserLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
  }
}
