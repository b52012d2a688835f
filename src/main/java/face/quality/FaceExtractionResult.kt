/*
 * Bundles per-face detection outputs as parallel lists indexed by face; isValid accepts only a
 * positive count with every list exactly that long.
 */
package face.quality

import facerecognition.model.FaceFeature
import facerecognition.model.FaceInfo
import facerecognition.model.FaceLandmark
import facerecognition.model.FacePose

data class FaceExtractionResult(
    val faceCount: Int,
    val faceInfos: List<FaceInfo>,
    val faceLandmarks: List<FaceLandmark>,
    val poses: List<FacePose>,
    val features: List<FaceFeature>
) {
    fun isValid(): Boolean {
        return faceCount > 0 && 
               faceInfos.size == faceCount &&
               faceLandmarks.size == faceCount &&
               poses.size == faceCount &&
               features.size == faceCount
    }
}
