/*
 * Recognizes faces across a sequence of images by splitting it once at the midpoint. The first
 * half is recognized as a batch against baseFaces, and the second half as a batch seeded with the
 * first half's last frame result. One or two images, or a first batch that returns nothing, fall
 * back to calling recognizeImage for each image, which does not use baseFaces.
 */
package face.quality

import app.facerecog.FaceObject
import app.facerecog.ImageData

class RecursiveBatchMatcher : FaceMatchStrategy() {
    override fun match(
        images: List<ImageData>,
        baseFaces: List<FaceObject>,
        recognizer: FaceRecognizer
    ): List<List<FaceObject>> {
        if (images.isEmpty()) return emptyList()
        if (images.size <= 2) {
            return matchDirect(images, recognizer)
        }

        // Example: 5 images give mid 2, so the first batch is indices 0 to 1 and the second is 2
        // to 4.
        val mid = images.size / 2

        // Left part
        val first = recognizer.recognizeBatch(
            images.subList(0, mid),
            baseFaces
        )

        // An empty first batch retries the whole list image by image and drops the first result.
        if (first.isEmpty()) return matchDirect(images, recognizer)

        val result = mutableListOf<List<FaceObject>>()
        result.addAll(first)

        // Right part, inheriting the last face state from the first part
        val rest = images.subList(mid, images.size)
        if (rest.isNotEmpty()) {
            // The second batch starts from the first half's final face list, so results stay
            // continuous across the split.
            result.addAll(
                recognizer.recognizeBatch(
                    rest,
                    first.lastOrNull() ?: baseFaces
                )
            )
        }

        return result
    }

    private fun matchDirect(
        images: List<ImageData>,
        recognizer: FaceRecognizer
    ): List<List<FaceObject>> {
        // One result list per image, in input order.
        return images.map { data ->
            recognizer.recognizeImage(data.imageBuffer, data.frameIndex)
        }
    }
}
