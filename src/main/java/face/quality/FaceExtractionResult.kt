package face.quality

import app.facerecog.FaceObject

data class FaceExtractionResult(
    val faceCount: Int,
    val faceInfos: List<FaceObject>,
    val faceLandmarks: List<Any>,
    val poses: List<Any>,
    val features: List<Any>
) {
    /**
     * Valid only with at least one face and every list holding exactly faceCount entries.
     */
    fun isValid(): Boolean {
        return faceCount > 0 && 
               faceInfos.size == faceCount &&
               faceLandmarks.size == faceCount &&
               poses.size == faceCount &&
               features.size == faceCount
    }
}
