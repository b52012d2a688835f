/*
 * Runs the recognizer on only the first image, tagged with its frame index, and returns its faces
 * as one group; the other images are ignored and an empty list returns empty.
 */
package face.quality

import app.facerecog.FaceObject
import app.facerecog.ImageData

/**
 * 最简化版本的 ModelData — 直接调用 recognizer 提取特征。
 *
 * 只对第一张图片提取特征，不做融合。
 */
class SingleFaceFeatureExtractor : FaceMatchStrategy() {

    override fun match(
        images: List<ImageData>,
        baseFaces: List<FaceObject>,
        recognizer: FaceRecognizer
    ): List<List<FaceObject>> {
        if (images.isEmpty()) return emptyList()

        // 取第一张图片
        val best = images.first()
        val bestFace = recognizer.recognizeImage(best.imageBuffer, best.frameIndex)
        return listOf(bestFace)
    }

}
