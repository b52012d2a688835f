/*
 * Outputs of finalizeFaces: resolved merges, deleted IDs, final ID mapping.
 */
package face.quality

data class FaceFinalizationResult(
    val mergeMap: Map<Int, Int>,
    val removedFaceIds: Set<Int>,
    val finalIdMap: Map<Int, Int>
)
