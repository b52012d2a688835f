/*
 * Accumulates faces seen for one tracked person: the best-quality face per pose bucket, the most
 * recent face, and a cropped bitmap of a best face. updateFace feeds each detection in, and
 * isSamePerson and matchFace then search the buckets that fit a query's pose, falling back to the
 * overall best and then the last face. mergeFrom folds another track into this one, keeping the
 * newer last face and the higher-quality faces and image.
 */
package app.facerecog

import android.graphics.Bitmap
import android.util.Log
import com.mt.facerecognition.engine.FaceRecognitionManager.ImageBuffer
import face.quality.RecognitionEngine
import java.nio.ByteBuffer
import java.util.Locale

class FaceTrack(var personId: Int) {
    var lastFace: PFSDKFace? = null
    var faceImage: Bitmap? = null
    /**
     * configsFor may return several buckets, and the same face is stored under each one it wins,
     * so entries can repeat.
     */
    private val bestFaces: MutableMap<PoseBucket, PFSDKFace> = mutableMapOf()
    var updateCount: Int = 0

    /**
     * Returns true on the first candidate whose compareFeatures result matches under threshold.
     * Returns false when the track has no stored faces yet.
     */
    fun isSamePerson(face: PFSDKFace, threshold: Float, faceDetector: RecognitionEngine): Boolean {
        val faceFeatureToCompare = face.faceFeature

        val facesToCompare = findCandidates(face)

        if (facesToCompare.isEmpty()) {
            Log.d("FaceRecognizedData", "isSamePerson: No faces to compare for face id $personId")
            return false
        }

        // Iterate through all candidates and return true if any matches
        facesToCompare.forEachIndexed { index, faceToCompare ->
            val result = faceDetector.compareFeatures(faceFeatureToCompare, faceToCompare.faceFeature, threshold)
            Log.d("FaceRecognizedData", "isSamePerson: face id $personId [candidate ${index + 1}/${facesToCompare.size}] => confidence: ${result.confidence}, matched: ${result.matched}")

            if (result.matched) {
                Log.d("FaceRecognizedData", "isSamePerson: Found match with candidate ${index + 1}")
                return true
            }
        }

        Log.d("FaceRecognizedData", "isSamePerson: No matches found among ${facesToCompare.size} candidates")
        return false
    }

    /**
     * A last face within 30 frames is returned without any feature comparison; otherwise the
     * highest-quality pose candidate, or null when there is none.
     */
    fun matchFace(target: PFSDKFace): PFSDKFace? {
        // First, try to match with last face if it's recent
        if (lastFace?.let { isNearInTime(it, target) } == true) return lastFace

        val candidates = findCandidates(target)
        return pickBest(candidates)
    }

    /// Pick the face with highest quality out of a list of faces I see
    private fun pickBest(faces: List<PFSDKFace>): PFSDKFace? {
        return faces.maxByOrNull { it.faceQuality }
    }

    // Check if two faces are near in time (less than 30 frames apart)
    private fun isNearInTime(face: PFSDKFace, target: PFSDKFace): Boolean {
        // A null frame index becomes -1, so a face without one never counts as near. Frames 100
        // and 129 are near; 100 and 130 are not.
        val sourceFrame = face.frameIndex ?: -1
        val targetFrame = target.frameIndex ?: -1
        return sourceFrame != -1 && targetFrame != -1 && Math.abs(sourceFrame - targetFrame) < 30
    }

    private fun findCandidates(pfsdkFace: PFSDKFace): List<PFSDKFace> {
        val pose = pfsdkFace.facePose
        val configs = PoseBucket.configsFor(pose)

        // collect unique candidates from per-config bests or fall back to overall best, then last face
        val candidates = mutableListOf<PFSDKFace>()
        // Because one face can sit in several buckets, addUniqueFace keeps it from being compared
        // twice.
        configs.forEach { cfg -> bestFaces[cfg]?.let { addUniqueFace(it, candidates) } }

        if (candidates.isEmpty()) {
            // The fallback holds at most one face: the overall best, and only if that is null, the
            // last face.
            bestFace?.let { candidates.add(it) } ?: lastFace?.let { candidates.add(it) }
        }

        return candidates
    }

    fun updateFace(face: PFSDKFace, imageBuffer: ImageBuffer?): Boolean {
        updateCount++
        lastFace = face

        val configs = PoseBucket.configsFor(face.facePose)
        var replaced = false
        val newQuality = face.faceQuality
        configs.forEach { cfg ->
            val existingQuality = bestFaces[cfg]?.faceQuality ?: 0.0f
            if (existingQuality < newQuality) {
                bestFaces[cfg] = face
                replaced = true
                Log.d("FaceRecognizedData", "Update $personId $cfg face with quality %.3f".format(Locale.US, newQuality))
            }
        }

        // This is true when the new quality equals the overall best, including a tie with an older
        // stored face, and a buffer is present. That null check is what makes the !! below hold.
        if (hasBestFaceChanged(newQuality, imageBuffer)) {
            updateFaceImage(imageBuffer!!, face)
        }

        // return whether any per-config best face was replaced
        return replaced
    }

    private fun hasBestFaceChanged(newQuality: Float, imageBuffer: ImageBuffer?) = (bestFace?.faceQuality == newQuality && imageBuffer != null)

    val bestFace: PFSDKFace?
        get() = bestFaces.values.maxByOrNull { it.faceQuality }

    /**
     * mergeBestImage must run before mergeBestFaces, because after the source's bucket faces are
     * copied in, bestFace already matches the source's best and the image would never be taken.
     */
    fun mergeFrom(other: FaceTrack) {
        this.updateCount += other.updateCount
        mergeLastFace(other)
        mergeBestImage(other)
        mergeBestFaces(other)
    }

    private fun mergeBestImage(source: FaceTrack) {
        val sourceFace = source.bestFace ?: return

        // The image is taken only when the source has one, even if its face quality is higher.
        if ((bestFace?.faceQuality ?: 0.0f) < sourceFace.faceQuality) {
            source.faceImage?.let { faceImage = it
                Log.d("FaceRecognizedData", "Merge $personId image with best quality face at ${sourceFace.frameIndex ?: -1}")
            }
        }
    }

    private fun mergeBestFaces(source: FaceTrack) {
        source.bestFaces.forEach { (config, sourceFace) ->
            val currentQuality = bestFaces[config]?.faceQuality ?: 0.0f
            if (currentQuality < sourceFace.faceQuality) {
                bestFaces[config] = sourceFace
            }
        }
    }

    private fun addUniqueFace(face: PFSDKFace, list: MutableList<PFSDKFace>) {
        // Faces whose features have equal hash codes are treated as the same face.
        if (list.any { it.faceFeature.hashCode() == face.faceFeature.hashCode() }) return
        list.add(face)
    }

    private fun mergeLastFace(source: FaceTrack) {
        val sourceLastFace = source.lastFace ?: return

        val currentLast = this.lastFace
        val sourceTime = sourceLastFace.frameIndex
        val currentTime = currentLast?.frameIndex

        // If any frame index is missing, the source's face wins. Otherwise it wins only when
        // strictly newer, so on equal frames the current face is kept.
        if (currentLast == null || sourceTime == null || currentTime == null) {
                this.lastFace = sourceLastFace
                Log.d("FaceRecognizedData", "Update $personId lastFace from other (current was nil)")
        } else if (sourceTime > currentTime) {
            this.lastFace = sourceLastFace
            Log.d("FaceRecognizedData", "Update $personId lastFace from other with newer time: $sourceTime > $currentTime")
        }
    }

    private fun updateFaceImage(bitmap: ImageBuffer, rect: PFSDKFace) {
        val boundingBox = rect.faceRect
        val x = boundingBox.left.toInt().coerceAtLeast(0)
        val y = boundingBox.top.toInt().coerceAtLeast(0)
        // The box is clamped to the buffer. For example, left -5 and right 50 on a buffer 40 wide
        // give x 0 and width 40.
        val width = (boundingBox.right.toInt().coerceAtMost(bitmap.width) - x)
        val height = (boundingBox.bottom.toInt().coerceAtMost(bitmap.height) - y)



        if (width > 0 && height > 0) {
            val croppedPixels = cropImageBuffer(bitmap, x, y, width, height)
            val faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The crop is packed at 4 bytes per pixel with no row padding, which matches ARGB_8888
            // for a bitmap of this width.
            faceBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(croppedPixels))
            faceImage = faceBitmap
        } else {
            Log.d("FaceRecognizedData", "updateFaceImage: invalid rect $boundingBox for bitmap ${bitmap.width}x${bitmap.height}")
        }
    }

    fun cropImageBuffer(srcImageBuffer: ImageBuffer, crop_x: Int, crop_y: Int, crop_width: Int, crop_height: Int): ByteArray {
        val bytesPerPixel = 4
        val cropData = ByteArray(crop_width * crop_height * bytesPerPixel)

        for (y in 0 until crop_height) {
            // Rows are addressed through the source stride. With crop_x 10, crop_y 2 and stride
            // 1600, row 0 starts at byte 3240.
            val srcPos = ((crop_y + y) * srcImageBuffer.stride) + (crop_x * bytesPerPixel)
            val dstPos = y * crop_width * bytesPerPixel

            System.arraycopy(
                srcImageBuffer.data, srcPos, cropData, dstPos,
                crop_width * bytesPerPixel
            )
        }
        return cropData
    }

    companion object {
    }
}
