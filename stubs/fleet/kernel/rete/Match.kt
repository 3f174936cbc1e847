// Stand-in for the editor's query matches (fleet.kernel.rete): a value that a query matched.
package fleet.kernel.rete

class Match<out T>(val value: T)
