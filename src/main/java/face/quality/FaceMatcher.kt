/*
 * Assigns each detected face in a batch to at most one tracked face and returns normalized
 * snapshots carrying the chosen ids. match scores each face against every unmerged track with a
 * per-pair threshold and context bonuses, and stores valid results as costs (1 - score).
 * assignGreedy pairs them cheapest-first. assignIds then copies the track index and score onto the
 * snapshots and numbers unmatched faces after the tracks.
 */
package face.quality

import android.graphics.PointF
import android.util.Size
import app.facerecog.CompareResult
import app.facerecog.FaceObject
import app.facerecog.FaceTrack
import app.facerecog.PfsdkFace
import app.geometry.normalizeRect
import facerecognition.model.FacePose
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Matches a batch of detected faces against the tracked faces using a greedy best-score assignment.
 * It also builds the normalized [FaceObject] list for the batch.
 *
 * @param faceDetector The compare engine used for compareFeatures.
 * @param config Configuration parameters.
 */
class FaceMatcher(private val faceDetector: RecognitionEngine, private val config: FaceMergeConfig) {

    /**
     * Applies heuristic context-aware matching rules based on frame indices and geometric constraints.
     */
    private fun adjustScore(result: CompareResult, face: PfsdkFace, candidate: PfsdkFace) {
        val fFace = face.frameIndex
        val fCand = candidate.frameIndex
        val hasFrames = fFace != null && fCand != null
        // The frame gap only has meaning when both faces carry a frame index; otherwise it is
        // treated as unbounded.
        val frameDiff = if (hasFrames) abs(fFace!! - fCand!!) else Int.MAX_VALUE
        
        val dx = face.faceRect.centerX() - candidate.faceRect.centerX()
        val dy = face.faceRect.centerY() - candidate.faceRect.centerY()
        // Center distance is measured in units of the wider face width, with the width floored to
        // avoid division by zero. Below 1.0 the centers are within one face width.
        val normalizedDist = sqrt(dx * dx + dy * dy) / max(face.faceRect.width(), candidate.faceRect.width()).coerceAtLeast(1e-6f)
        val closeDist = normalizedDist < 1.0f
        
        if (hasFrames) {
            // Example: a gap of 10 frames and centers 20 px apart at width 100 (distance 0.2) add
            // 0.0667 + 0.28 + 0.05, about 0.397.
            if (frameDiff < 30 && closeDist) {
                val frameBoost = ((30 - frameDiff) / 30f).coerceIn(0f, 1f) * 0.1f
                val distBoost = (1f - normalizedDist).coerceIn(0f, 1f) * 0.35f
                result.score += frameBoost + distBoost + 0.05f
            } else if (frameDiff < 30) {
                result.score -= 0.35f
            } else if (closeDist) {
                val distBoost = (1f - normalizedDist).coerceIn(0f, 1f) * 0.35f * 0.7f
                result.score += distBoost
            }
        } else {
            // Without frame indices, proximity earns half the full distance boost.
            if (closeDist) {
                val distBoost = (1f - normalizedDist).coerceIn(0f, 1f) * 0.35f * 0.5f
                result.score += distBoost
            }
        }

        // This extra boost applies only when the face comes before the candidate. A span of 10
        // gives min(0.1, 0.05) = 0.05, and spans of 5 or less hit the 0.1 cap.
        if (fFace != null && fCand != null && fFace < fCand) {
            val framesSpan = fCand - fFace
            if (framesSpan in 1..29) {
                val chronBoost = min(0.1f, 0.5f / framesSpan)
                result.score += chronBoost
            }
        }
    }

    private fun poseSimilarity(p1: FacePose?, p2: FacePose?): Float {
        if (p1 == null || p2 == null) return 0f
        val yawDelta = abs(p1.yaw - p2.yaw)
        val pitchDelta = abs(p1.pitch - p2.pitch)
        val rollDelta = abs(p1.roll - p2.roll)
        // Weights 0.5, 0.3 and 0.2 cap the total at 1.0. Yaw 9 degrees apart with equal pitch and
        // roll scores 0.4 + 0.3 + 0.2 = 0.9. A missing pose scores 0.
        val yawScore = (1f - yawDelta / 45f).coerceIn(0f, 1f) * 0.5f
        val pitchScore = (1f - pitchDelta / 30f).coerceIn(0f, 1f) * 0.3f
        val rollScore = (1f - rollDelta / 30f).coerceIn(0f, 1f) * 0.2f
        return yawScore + pitchScore + rollScore
    }

    private fun computeThreshold(face: PfsdkFace, candidate: PfsdkFace, baseThreshold: Float): Float {
        val dx = face.faceRect.centerX() - candidate.faceRect.centerX()
        val dy = face.faceRect.centerY() - candidate.faceRect.centerY()
        val spatial = (1f - sqrt(dx * dx + dy * dy) / max(face.faceRect.width(), candidate.faceRect.width()).coerceAtLeast(1e-6f)).coerceIn(0f, 1f)

        val wA = face.faceRect.width()
        val wB = candidate.faceRect.width()
        val scaleRatio = (min(wA, wB) / max(wA, wB).coerceAtLeast(1e-6f)).coerceIn(0f, 1f)

        // The threshold changes only when the two faces overlap closely and are of similar size;
        // otherwise the base applies.
        if (spatial > 0.6f && scaleRatio > 0.6f) {
            val poseSim = poseSimilarity(face.facePose, candidate.facePose)
            // A nearly identical pose makes the threshold stricter, capped at 0.95.
            if (poseSim > 0.9f) return min(0.95f, baseThreshold + 0.1f)
            
            val fFace = face.frameIndex ?: 0
            val fCand = candidate.frameIndex ?: 0
            val frameDist = abs(fFace - fCand)
            val temporal = frameDist / 30f
            
            val computedScore = spatial * 0.3f + scaleRatio * 0.3f + (1f - poseSim) * 0.3f + temporal * 0.1f
            
            // Otherwise the threshold is lowered. Base 0.6, spatial 0.8, scale 0.9, pose 0.5 and a
            // 10-frame gap give a score of about 0.693 and a threshold of about 0.392.
            return baseThreshold - computedScore * 0.3f
        }
        return baseThreshold
    }

    /**
     * Matches candidate faces to tracks and produces the face snapshots list (FaceObject).
     */
    fun match(
        faces: List<PfsdkFace>,
        imageSize: Size,
        faceList: List<FaceTrack>,
        mergedFaceIdMap: Map<Int, Int>
    ): List<FaceObject> {
        if (faces.isEmpty()) return emptyList()

        // There is at least one column, so the matrix has a shape even with no tracks; infinity
        // marks pairs that cannot be assigned.
        val dimension = max(1, faceList.size)
        val scoreMatrix = Array(faces.size) { FloatArray(dimension) { Float.POSITIVE_INFINITY } }

        val allCompareResults = ArrayList<CompareResult>()

        for ((faceIdx, face) in faces.withIndex()) {
            for ((trackIdx, track) in faceList.withIndex()) {
                if (trackIdx in mergedFaceIdMap) continue
                // A track with no face to compare against this detection is skipped.
                val otherFace = track.matchFace(face) ?: continue
                
                val threshold = getMatchThreshold(face, otherFace)
                val r = scoreFaces(face, otherFace, threshold)
                r.faceIndex = faceIdx
                r.trackIndex = trackIdx
                allCompareResults.add(r)

                if (r.isValid()) {
                    // Stored as a cost so that lower is better for the ascending sort in
                    // assignGreedy.
                    scoreMatrix[faceIdx][trackIdx] = 1f - r.score
                }
            }
        }

        val snapshots = toNormalizedFaces(faces, imageSize, scoreMatrix)
        assignIds(snapshots, faces, faceList, scoreMatrix, allCompareResults, mergedFaceIdMap)
        return snapshots
    }

    private fun getMatchThreshold(face: PfsdkFace, candidate: PfsdkFace): Float {
        val baseT = config.minRatio
        val fFace = face.frameIndex ?: -1
        val fCand = candidate.frameIndex ?: -1
        val frameDist = if (fFace != -1 && fCand != -1) abs(fFace - fCand) else Int.MAX_VALUE
        // Only faces fewer than 30 frames apart get the adaptive threshold; missing frame indices
        // count as far apart.
        val actualT = if (frameDist < 30) {
            computeThreshold(face, candidate, baseT)
        } else {
            baseT
        }
        // A floor of one fifth of the base keeps adjustments from driving the threshold near zero.
        return max(actualT, baseT * 0.2f)
    }

    private fun scoreFaces(face: PfsdkFace, other: PfsdkFace, threshold: Float): CompareResult {
        val r = faceDetector.compareFeatures(face.faceFeature, other.faceFeature, threshold)
        if (r.isValid()) {
            val poseSim = poseSimilarity(face.facePose, other.facePose)
            // Bonuses are applied only to pairs the engine already marked valid.
            r.score += poseSim * 0.1f
            val sizeRatio = face.faceRect.width() / other.faceRect.width().coerceAtLeast(1e-6f)
            if (sizeRatio > 0.5f && sizeRatio < 2.0f) r.score += 0.05f
            adjustScore(r, face, other)
        }
        return r
    }

    private fun assignIds(
        snapshots: List<FaceObject>,
        faces: List<PfsdkFace>,
        faceList: List<FaceTrack>,
        scoreMatrix: Array<FloatArray>,
        allCompareResults: List<CompareResult>,
        mergedFaceIdMap: Map<Int, Int>
    ) {
        // New ids start after the last track index: with 3 tracks, two unmatched faces become 3
        // and 4.
        var nextId = faceList.size
        
        if (faceList.isNotEmpty()) {
            val assignment = assignGreedy(scoreMatrix)
            for ((faceIdx, trackIdx) in assignment.withIndex()) {
                if (trackIdx < 0 || faceIdx >= snapshots.size) continue
                val matchResult = allCompareResults.firstOrNull { it.faceIndex == faceIdx && it.trackIndex == trackIdx }
                if (matchResult != null && matchResult.isValid()) {
                    val snapshot = snapshots[faceIdx]
                    // A track index found in the merged map is replaced by the index it was merged
                    // into.
                    snapshot.id = mergedFaceIdMap[trackIdx] ?: trackIdx
                    snapshot.confidence = matchResult.score
                }
            }
        }

        for (snapshot in snapshots) {
            // Any snapshot whose id is still negative after matching receives a fresh sequential
            // id.
            if (snapshot.id < 0) {
                snapshot.id = nextId++
            }
        }
    }

    private fun toNormalizedFaces(
        faces: List<PfsdkFace>,
        imageSize: Size,
        scoreMatrix: Array<FloatArray>
    ): MutableList<FaceObject> {
        val results = mutableListOf<FaceObject>()
        for ((idx, face) in faces.withIndex()) {
            // Rectangle and landmarks are scaled into image-relative coordinates; the pose is
            // passed through unchanged.
            val normalizedRect = face.faceRect.normalizeRect(imageSize)
            val facePose = face.facePose
            val normalizedLandmarks = face.faceLandmarks.map { pt ->
                PointF(pt.x / imageSize.width, pt.y / imageSize.height)
            }
            val snapshot = FaceObject(
                normalizedRect,
                facePose,
                normalizedLandmarks
            )
            results.add(snapshot)
        }
        return results
    }

    private fun assignGreedy(scoreMatrix: Array<FloatArray>): IntArray {
        val numFaces = scoreMatrix.size
        val numTracks = if (numFaces > 0) scoreMatrix[0].size else 0
        val assignment = IntArray(numFaces) { -1 }
        
        val usedTracks = HashSet<Int>()
        val candidates = ArrayList<Triple<Int, Int, Float>>()

        for (i in 0 until numFaces) {
            for (j in 0 until numTracks) {
                val v = scoreMatrix[i][j]
                if (!v.isInfinite()) {
                    candidates.add(Triple(i, j, v))
                }
            }
        }

        if (candidates.size > 1) {
            // Ascending cost means the highest adjusted scores are assigned first.
            candidates.sortWith { a, b -> a.third.compareTo(b.third) }
        }

        for ((fIdx, tIdx, _) in candidates) {
            // Each face and each track is used at most once. A face whose best tracks are taken
            // falls to its next-best remaining track, or stays -1.
            if (assignment[fIdx] == -1 && tIdx !in usedTracks) {
                assignment[fIdx] = tIdx
                usedTracks.add(tIdx)
                if (usedTracks.size == min(numFaces, numTracks)) break
            }
        }
        return assignment
    }
}
