package face.quality

import app.facerecog.FaceObject
import app.facerecog.ImageData

/**
 * One way of giving ids to the faces of a batch of frames, seeded with the faces of the frame before it.
 * Returns one face list per image, in image order.
 */
abstract class FaceMatchStrategy {
    abstract fun match(
        images: List<ImageData>,
        baseFaces: List<FaceObject>,
        recognizer: FaceRecognizer
    ): List<List<FaceObject>>
}
