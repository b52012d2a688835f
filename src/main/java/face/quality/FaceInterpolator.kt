/*
 * Builds in-between faces for a gap between two snapshots by linearly blending the rectangle, head
 * pose and landmarks. interpolate precomputes start-to-end deltas in one morpher per quantity. It
 * then asks each morpher for the same progress fraction at every step and packs the results into a
 * new FaceObject.
 */
package face.quality

import android.graphics.PointF
import android.graphics.RectF
import app.facerecog.FaceObject
import facerecognition.model.FacePose

/**
 * Interpolates face geometry (rect, pose and landmarks) between two faces.
 */
internal abstract class FaceInterpolator {

    /**
     * Morpher class for calculating intermediary rectangle sizes and coordinates.
     */
    internal data class RectMorpher(
        private val startRect: RectF,
        private val endRect: RectF
    ) {
        /**
         * Deltas are fixed at construction, so each morph call is a single multiply-add per field.
         */
        private val deltaLeft = endRect.left - startRect.left
        private val deltaTop = endRect.top - startRect.top
        private val deltaWidth = endRect.width() - startRect.width()
        private val deltaHeight = endRect.height() - startRect.height()

        fun morph(progress: Double): RectF {
            val p = progress.toFloat()
            // Right and bottom are rebuilt from the blended left and top plus the blended width
            // and height. At progress 0.5, going from left 0 width 100 to left 20 width 60 gives
            // left 10, width 80, right 90.
            return RectF(
                startRect.left + deltaLeft * p,
                startRect.top + deltaTop * p,
                startRect.left + deltaLeft * p + (startRect.width() + deltaWidth * p),
                startRect.top + deltaTop * p + (startRect.height() + deltaHeight * p)
            )
        }
    }

    /**
     * Morpher class for calculating interpolated head poses.
     */
    internal data class PoseMorpher(
        private val startPose: FacePose,
        private val endPose: FacePose
    ) {
        private val deltaYaw = endPose.yaw - startPose.yaw
        /**
         * Angles blend independently and without wrap-around, so the raw yaw difference is used as
         * is.
         */
        private val deltaPitch = endPose.pitch - startPose.pitch
        private val deltaRoll = endPose.roll - startPose.roll

        fun morph(progress: Double): FacePose {
            val p = progress.toFloat()
            return FacePose(
                startPose.yaw + deltaYaw * p,
                startPose.pitch + deltaPitch * p,
                startPose.roll + deltaRoll * p
            )
        }
    }

    /**
     * Morpher class for calculating interpolated facial landmark points.
     */
    internal data class LandmarkMorpher(
        private val startLandmarks: List<PointF>,
        private val endLandmarks: List<PointF>
    ) {
        /**
         * Deltas exist only when both lists have the same length; otherwise the list stays empty.
         */
        private val landmarkDeltas = if (startLandmarks.size == endLandmarks.size) {
            startLandmarks.zip(endLandmarks).map { (start, end) ->
                PointF(end.x - start.x, end.y - start.y)
            }
        } else {
            emptyList()
        }

        fun morph(progress: Double): List<PointF> {
            // Empty deltas, from mismatched or empty landmark lists, make every step reuse the
            // start landmarks unchanged.
            if (landmarkDeltas.isEmpty()) return startLandmarks
            val p = progress.toFloat()
            return startLandmarks.zip(landmarkDeltas).map { (start, delta) ->
                PointF(
                    start.x + delta.x * p,
                    start.y + delta.y * p
                )
            }
        }
    }

    companion object {
        /**
         * Produces [steps] intermediate faces between two faces; each keeps the start face's id and confidence.
         */
        fun interpolate(startSnapshot: FaceObject, endSnapshot: FaceObject, steps: Int): List<FaceObject> {
            // Dividing by steps + 1 leaves out both endpoints: steps 3 gives progress 0.25, 0.5
            // and 0.75.
            val stepProgress = 1.0 / (steps + 1)
            
            val rectMorpher = RectMorpher(startSnapshot.rect, endSnapshot.rect)
            val poseMorpher = PoseMorpher(startSnapshot.pose, endSnapshot.pose)
            val landmarkMorpher = LandmarkMorpher(startSnapshot.landmarks, endSnapshot.landmarks)

            val steppedFaces = mutableListOf<FaceObject>()
            // With steps of zero or less this range is empty and an empty list is returned.
            for (stepIndex in 1..steps) {
                val currentProgress = stepIndex * stepProgress
                val currentRect = rectMorpher.morph(currentProgress)
                val currentPose = poseMorpher.morph(currentProgress)
                val currentLandmarks = landmarkMorpher.morph(currentProgress)
                
                val interpolatedFace = FaceObject(currentRect, currentPose, currentLandmarks).apply {
                    // Only geometry is blended; id and confidence come from the start snapshot.
                    id = startSnapshot.id
                    confidence = startSnapshot.confidence
                }
                steppedFaces.add(interpolatedFace)
            }
            return steppedFaces
        }
    }
}
