// Stand-in for the editor's file service name (fleet.common): the same file API as fleet.api.FsApi.
package fleet.common

typealias FsService = fleet.api.FsApi
