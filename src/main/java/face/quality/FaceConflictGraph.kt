/*
 * Records which face IDs conflict with each other as an undirected graph held in one adjacency
 * map. addConflicts links every pair in a group in both directions, areConflicting checks a pair,
 * and mergeNodes folds one node's edges into another node and redirects every neighbor that
 * pointed at the old node.
 */
package face.quality

class FaceConflictGraph {
    private val adjacency = mutableMapOf<Int, MutableSet<Int>>()

    fun clear() {
        adjacency.clear()
    }

    fun toListMap(): Map<Int, List<Int>> {
        return adjacency.mapValues { it.value.toList() }
    }

    fun addConflicts(faceIds: List<Int>) {
        // An empty or single-element list adds no node.
        if (faceIds.size <= 1) return
        faceIds.forEach { id ->
            val conflicts = adjacency.getOrPut(id) { mutableSetOf() }
            faceIds.forEach { other ->
                if (other != id) {
                    conflicts.add(other)
                }
            }
        }
    }

    fun areConflicting(a: Int, b: Int): Boolean {
        // Checks both directions, so an edge stored on only one side still counts.
        return adjacency[a]?.contains(b) == true || adjacency[b]?.contains(a) == true
    }

    fun mergeNodes(from: Int, to: Int) {
        val fromConflicts = adjacency[from]
        if (fromConflicts != null) {
            adjacency.getOrPut(to) { mutableSetOf() }.addAll(fromConflicts)
            adjacency.remove(from)
        }
        // Any neighbor set that held from now holds to instead, even when from had no entry of its
        // own.
        adjacency.forEach { (_, neighbors) ->
            if (neighbors.remove(from)) {
                neighbors.add(to)
            }
        }
    }
}
