/*
 * Picks a match strategy: one image uses SingleFaceFeatureExtractor; otherwise FirstImageStrategy
 * when its verifyMatch succeeds on these inputs, else RecursiveBatchMatcher.
 */
package face.quality

import app.facerecog.FaceObject
import app.facerecog.ImageData

object RecognizerSelector {
    fun selectRecognizer(
        images: List<ImageData>,
        baseFaces: List<FaceObject>,
        recognizer: FaceRecognizer
    ): FaceMatchStrategy {
        if (images.size == 1) {
            // 이미지 1개 → Single 전략
            return SingleFaceFeatureExtractor()
        }

        if (FirstImageStrategy().verifyMatch(images, baseFaces, recognizer)) {
            return FirstImageStrategy()
        }

        return RecursiveBatchMatcher()
    }
}
