package app.facerecog

import android.graphics.RectF
import facerecognition.model.FaceFeature
import facerecognition.model.FacePose

/**
 * PFSDK Face data class
 */
data class PFSDKFace(
    val faceRect: RectF,
    val faceFeature: FaceFeature,
    val faceLandmark: List<@JvmSuppressWildcards Any>,
    val facePose: FacePose,
    val faceQuality: Float,
    val frameIndex: Int?
) {
}
