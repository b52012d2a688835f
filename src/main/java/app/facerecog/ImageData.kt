package app.facerecog

import com.mt.facerecognition.engine.FaceRecognitionManager.ImageBuffer

/**
 * Image data container for frame processing
 */
data class ImageData(
    val imageBuffer: ImageBuffer,
    val ptsUs: Long,
    val frameIndex: Int
)
