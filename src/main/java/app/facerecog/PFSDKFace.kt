package app.facerecog

import android.graphics.PointF
import android.graphics.RectF
import facerecognition.model.FaceFeature
import facerecognition.model.FacePose

/**
 * PFSDK Face data class
 */
data class PFSDKFace(
    val faceRect: RectF,
    val faceFeature: FaceFeature,
    val faceLandmarks: List<PointF>,
    val facePose: FacePose,
    val faceQuality: Float,
    val frameIndex: Int?
) {
}

/** The name the face/quality files use for this class. */
typealias PfsdkFace = PFSDKFace
