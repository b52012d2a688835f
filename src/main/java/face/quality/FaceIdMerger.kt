/*
 * Folds tracks judged to be the same person into the lower-indexed track and remembers each
 * removed index and its target. mergeAll seeds mergeOne with each live track's face in index
 * order. mergeOne merges at most one partner through recordMerge, which also updates the conflict
 * graph. Merges persist until reset.
 */
package face.quality

import app.facerecog.FaceTrack
import app.facerecog.PfsdkFace

/**
 * Detects tracked faces that represent the same person and merges them, remembering which
 * track index was merged into which.
 *
 * @param faceDetector The compare engine.
 * @param config Configuration parameters.
 */
class FaceIdMerger(private val faceDetector: RecognitionEngine, private val config: FaceMergeConfig) {
    /**
     * Maps a removed index to its kept index; an index present as a key counts as gone for both
     * merge methods.
     */
    private val mergedIds = mutableMapOf<Int, Int>()

    fun getMergedIds(): Map<Int, Int> = mergedIds.toMap()

    fun mergeAll(faceList: List<FaceTrack>, exclusionManager: FaceConflictGraph) {
        val alreadyProcessed = mutableSetOf<Int>()
        // Merges from earlier calls; those tracks are skipped as seeds.
        val initialMergedKeys = mergedIds.keys.toSet()

        for (i in 0 until faceList.size) {
            if (i in alreadyProcessed) continue
            if (i in initialMergedKeys) {
                alreadyProcessed.add(i)
                continue
            }
            alreadyProcessed.add(i)
            // Prefers bestFace, then lastFace; a track with neither seeds nothing.
            val seedFace = faceList[i].bestFace ?: faceList[i].lastFace ?: continue
            mergeOne(i, seedFace, faceList, exclusionManager)
            
            // Collect any merged indices added by mergeOne to skip them in future loops
            for (mappedId in mergedIds.keys) {
                // This also marks the seed itself when it was folded into a lower index.
                if (mappedId !in initialMergedKeys) alreadyProcessed.add(mappedId)
            }
        }
    }

    fun mergeOne(indexA: Int, updatedFace: PfsdkFace, faceList: List<FaceTrack>, exclusionManager: FaceConflictGraph) {
        if (indexA >= faceList.size) return
        val faceA = faceList[indexA]
        for (indexB in faceList.indices) {
            if (indexB == indexA || indexB in mergedIds) continue
            if (exclusionManager.areConflicting(indexA, indexB)) continue
            val faceB = faceList[indexB]
            if (faceB.isSamePerson(updatedFace, config.minRatio, faceDetector)) {
                // The lower index is kept: pairing seed 5 with track 2 folds 5 into 2.
                val (keepIdx, removeIdx) = orderedPair(indexA, indexB)
                recordMerge(
                    removeIdx, keepIdx,
                    if (removeIdx == indexA) faceA else faceB,
                    if (keepIdx == indexA) faceA else faceB,
                    exclusionManager
                )
                // Only the first matching track is merged per call.
                return
            }
        }
    }

    fun reset() {
        mergedIds.clear()
    }

    private fun orderedPair(a: Int, b: Int): Pair<Int, Int> {
        return if (a > b) Pair(b, a) else Pair(a, b)
    }

    private fun recordMerge(
        removeIdx: Int,
        keepIdx: Int,
        removedFace: FaceTrack,
        keptFace: FaceTrack,
        exclusionManager: FaceConflictGraph
    ) {
        // Track data is combined before the index is recorded as removed.
        keptFace.mergeFrom(removedFace)
        mergedIds[removeIdx] = keepIdx
        exclusionManager.mergeNodes(removeIdx, keepIdx)
    }
}
