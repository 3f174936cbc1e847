// Stand-in for the editor's RPC byte blob (fleet.rpc.core).
package fleet.rpc.core

class Blob(val bytes: ByteArray)
