package app.facerecog

import com.mt.facerecognition.engine.FaceRecognitionManager

/**
* 人脸数据对
 */
data class FacePair(
    val sdkFace: PFSDKFace,
    val face: FaceObject,
    val imageBuffer: FaceRecognitionManager.ImageBuffer
)
