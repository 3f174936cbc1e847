/*
 * Keeps a property reference to the parent field of DebugSessionEntity.
 */
package fleet.plugins.javacript.workspace

import fleet.common.debug.DebugSessionEntity

private val existingDebugSessionParent = DebugSessionEntity::parent
