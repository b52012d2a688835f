/*
 * Rates a face from 0 to 1 using its box, head pose, detector confidence and five landmarks. Box
 * area goes through a sigmoid and height/width through a Gaussian, and landmark placement is
 * scored apart. Those parts are blended by weighted geometric means, then multiplied by the pose
 * score and confidence. A frontal-pose or confidence factor near 0 thus sinks the result, while a
 * zero inside a geometric mean is skipped.
 */
package face.quality

import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import facerecognition.model.FacePose
import java.util.Locale
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

object FaceQualityScorer {
    private val DEBUG = true
    private val TAG = "MTFaceDetector"

    fun qualityScore(faceRect: RectF, pose: FacePose, confidence: Float, landmarks: List<PointF>): Float {
        // Calculate Area quality
        val faceArea = faceRect.width() * faceRect.height()
        // Area is in units of 10000 px²: 5000 px² scores 0.5, and a 100×125 box (x=1.25) gives
        // 1/(1+e^-2.25) ≈ 0.905.
        val areaScore = sigmoidScore(faceArea / 10000.0f, 3.0f, 0.5f)

        // Calculate Aspect Ratio quality
        val aspectRatio = faceRect.height() / faceRect.width()
        // Peaks at height/width 1.25; a square box gives exp(-0.0625/0.18) ≈ 0.707.
        val aspectScore = gaussianScore(aspectRatio, 1.25f, 0.3f)

        // Calculate Pose quality
        val poseScore = poseScore(pose, 1.0f, 1.0f, 1.0f)

        // Calculate Landmark quality
        val lmScore = landmarkScore(landmarks, faceRect)

        // Weighted geometric mean
        val geoScore = weightedGeometricMean(listOf(areaScore, aspectScore), listOf(0.3f, 0.7f))
        val combinedStructureScore = weightedGeometricMean(
            listOf(geoScore, lmScore), 
            listOf(0.6f, 0.4f)
        )

        val finalQuality = poseScore * combinedStructureScore * confidence

        if (DEBUG) {
            Log.d(TAG, String.format(Locale.US, "faceArea=%.2f areaScore=%.4f aspectRatio=%.4f aspectScore=%.4f poseScore=%.4f landmarkScore=%.4f",
                faceArea, areaScore, aspectRatio, aspectScore, poseScore, lmScore))
            Log.d(TAG, String.format(Locale.US, "geometricScore=%.4f, combinedStructureScore=%.4f confidence=%.4f",
                geoScore, combinedStructureScore, confidence))
            val lmString = landmarks.joinToString(transform = { pt -> "(%.1f, %.1f)".format(pt.x, pt.y) })
            Log.d(TAG, String.format(Locale.US, "landmarks: %s", lmString))
        }
        return finalQuality
    }

    private fun landmarkScore(landmarks: List<PointF>, faceRect: RectF): Float {
        // Indices 0–4 are read as left eye, right eye, nose, left and right mouth corner; fewer
        // points, or a zero-size box below, give 0.
        if (landmarks.size < 5) return 0.0f

        var inRatio = 0.0f
        val leftEye = landmarks[0]
        val rightEye = landmarks[1]
        val nose = landmarks[2]
        val leftMouth = landmarks[3]
        val rightMouth = landmarks[4]

        val faceW = faceRect.width()
        val faceH = faceRect.height()
        if (faceW <= 0 || faceH <= 0) return 0.0f

        val expanded = RectF(faceRect)
        val margin = 0.05f
        // Grows the box 5% of width and height per side, so points just outside still count.
        expanded.inset(-faceW * margin, -faceH * margin)

        val pts = listOf(leftEye, rightEye, nose, leftMouth, rightMouth)
        var inCount = 0
        for (p in pts) {
            if (expanded.contains(p.x, p.y)) inCount++
        }
        inRatio = inCount / 5.0f

        val eyeDx = distance(leftEye, rightEye)
        val eyeDy = distance(leftMouth, rightMouth)
        val eyeDistNorm = eyeDx / faceW
        val mouthDistNorm = eyeDy / faceW

        // Spacings are normalized by box width; eye spacing peaks at 0.38 of width, mouth-corner
        // spacing at 0.45.
        val distEyeScore = gaussianScore(eyeDistNorm, 0.38f, 0.08f)
        val distMouthScore = gaussianScore(mouthDistNorm, 0.45f, 0.1f)

        val centerX = faceRect.centerX()
        val noseDx = Math.abs(nose.x - centerX)
        val maxNoseOffset = faceW * 0.5f
        // Falls linearly from 1 at the box center to 0 at half a width away; width 100 and nose 20
        // px off center give 1 - 20/50 = 0.6.
        var noseCenterScore = 1.0f - (noseDx / maxNoseOffset)
        noseCenterScore = noseCenterScore.coerceAtLeast(0.0f)

        val eyeYAvg = (leftEye.y + rightEye.y) / 2.0f
        val mouthYAvg = (leftMouth.y + rightMouth.y) / 2.0f
        // Eyes count as high if their mean y lies within the top 55% of the box; the mouth counts
        // as low if its mean y lies below the top 45%.
        val eyeHighScore = if (eyeYAvg <= faceRect.top + faceH * 0.55f) 1.0f else 0.0f
        val mouthLowScore = if (mouthYAvg >= faceRect.top + faceH * 0.45f) 1.0f else 0.0f
        val vertOrderScore = (eyeHighScore + mouthLowScore) / 2.0f

        val weights = listOf(0.2f, 0.25f, 0.25f, 0.2f, 0.1f)
        val values = listOf(inRatio, distEyeScore, distMouthScore, noseCenterScore, vertOrderScore)
        return weightedGeometricMean(values, weights)
    }

    private fun poseScore(pose: FacePose, k1: Float, k2: Float, k3: Float): Float {
        val yawScore = angleScore(Math.abs(pose.yaw))
        val pitchScore = angleScore(Math.abs(pose.pitch))
        val rollScore = angleScore(Math.abs(pose.roll))

        // With all exponents 1 as called, this is the plain product of three cosines; yaw 30° with
        // level pitch and roll gives about 0.866.
        val total = yawScore.pow(k1) * pitchScore.pow(k2) * rollScore.pow(k3)

        if (DEBUG) {
            Log.d(TAG, String.format(Locale.US, "facePose: yaw=%.2f pitch=%.2f roll=%.2f", pose.yaw, pose.pitch, pose.roll))
            Log.d(TAG, String.format(Locale.US, "poseScore: yawScore=%.4f pitchScore=%.4f rollScore=%.4f poseScore=%.4f", yawScore, pitchScore, rollScore, total))
        }
        return total
    }

    private fun angleScore(angle: Float): Float {
        // Angles are degrees clamped to 90: 0° gives 1, 60° gives 0.5, and 90° or more gives a
        // value at or barely above 0.
        val rad = Math.toRadians(Math.min(Math.abs(angle), 90.0f).toDouble())
        return cos(rad).toFloat().coerceAtLeast(0.0f)
    }

    private fun distance(p1: PointF, p2: PointF): Float {
        val dx = p1.x - p2.x
        val dy = p1.y - p2.y
        return sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    private fun sigmoidScore(x: Float, k: Float, x0: Float): Float {
        return 1.0f / (1.0f + exp((-k * (x - x0)).toDouble()).toFloat())
    }

    private fun gaussianScore(x: Float, mu: Float, sigma: Float): Float {
        val diff = x - mu
        return exp((-(diff * diff) / (sigma * sigma * 2.0f)).toDouble()).toFloat()
    }

    fun weightedGeometricMean(values: List<Float>, weights: List<Float>): Float {
        // Mismatched or empty lists, or a non-positive weight sum, give 0.
        if (values.size != weights.size || values.isEmpty()) return 0.0f
        
        val sumWeights = weights.sum()
        if (sumWeights <= 0.0f) return 0.0f

        var product = 1.0f
        var effectiveWeightSum = 0.0f

        for (i in values.indices) {
            val v = values[i]
            val w = weights[i]
            // Values at or below 0 are skipped while exponents still use the full weight sum:
            // [0.9, 0] with weights [0.3, 0.7] gives 0.9^0.3 ≈ 0.969, and [0.9, 0.7] gives ≈
            // 0.755.
            if (v > 0.0f) {
                product *= v.pow(w / sumWeights)
                effectiveWeightSum += w
            }
        }
        
        return if (effectiveWeightSum > 0.0f) product else 0.0f
    }
}
