// Stand-in for the editor's debug protocol (fleet.protocol.debug).
package fleet.protocol.debug

import fleet.util.UID

data class DebugSessionId(val uid: UID)
