/*
 * Matches a batch by recognizing only the first image and interpolating face landmarks between the
 * base faces and that image to fill the rest. Both sides are sorted by id so the interpolator can
 * pair them in order. On success the first frame's pairs are registered as tracks and its cache
 * entries dropped; on failure an empty list is returned.
 */
package face.quality

import app.facerecog.FaceObject
import app.facerecog.ImageData

class FirstImageStrategy : FaceMatchStrategy() {

    class SortedBaseIdComparator: Comparator<FaceObject> {
        override fun compare(o1: FaceObject, o2: FaceObject): Int {
            return o1.id.compareTo(o2.id)
        }
    }

    class SortedProbeIdComparator: Comparator<FaceObject> {
        override fun compare(o1: FaceObject, o2: FaceObject): Int {
            return o1.id.compareTo(o2.id)

        }
    }
    override fun match(
        images: List<ImageData>,
        baseFaces: List<FaceObject>,
        recognizer: FaceRecognizer
    ): List<List<FaceObject>> {
        val firstImage = images.firstOrNull() ?: return emptyList()
        val sortedBaseFaces = baseFaces.sortedWith(SortedBaseIdComparator())
        
        return recognizer.runSynchronized {
            val probeFaces = recognizer.getFaceIds(firstImage.imageBuffer, firstImage.frameIndex)
            val sortedProbeFaces = probeFaces.sortedWith(SortedProbeIdComparator())
            val interpolationResult =
                FaceLandmarkInterpolator.interpolate(sortedBaseFaces, sortedProbeFaces, images.size-1)
            when (interpolationResult) {
                is InterpolationResult.Success -> {
                    val interpolatedList = interpolationResult.lists.toMutableList()
                    val pairs = recognizer.getFacePairs(firstImage.imageBuffer, firstImage.frameIndex)
                    recognizer.registerFacePairs(pairs)
                    interpolatedList.add(sortedProbeFaces)
                    // Drops this frame's cached detections and pairs now that they are registered,
                    // so a later call recomputes them.
                    recognizer.removeFace(firstImage.frameIndex)
                    interpolatedList
                }
                is InterpolationResult.Failure -> {
                    // Here images is non-empty, so recognizeBatch sees a size mismatch and
                    // processes every image individually.
                    emptyList()
                }
            }
        }
    }
    
    /**
     * Cross-validation: Verify if ID lists are correct
     */
    fun verifyMatch(
        images: List<ImageData>,
        baseFaces: List<FaceObject>,
        recognizer: FaceRecognizer
    ): Boolean {
        // Only checks that the base and probe endpoints validate; nothing is registered, and the
        // frame's cache entries stay filled.
        val firstImage = images.firstOrNull() ?: return false
        val sortedBaseFaces = baseFaces.sortedWith(BaseIdComparator())
        
        return recognizer.runSynchronized {
            val probeFaces = recognizer.getFaceIds(firstImage.imageBuffer, firstImage.frameIndex)
            val sortedProbeFaces = probeFaces.sortedWith(ProbeIdComparator())

            val result = FaceLandmarkInterpolator.validateEndpoints(sortedBaseFaces, sortedProbeFaces)
            (result.isSuccess)
        }
    }

    class BaseIdComparator: Comparator<FaceObject> {
        override fun compare(o1: FaceObject, o2: FaceObject): Int {
            return o1.id.compareTo(o2.id)

        }
    }
    class ProbeIdComparator: Comparator<FaceObject> {
        override fun compare(o1: FaceObject, o2: FaceObject): Int {
            return o1.id.compareTo(o2.id)

        }
    }
}
