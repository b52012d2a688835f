/*
 * Wraps the feature engine and a face processor built with the configured threshold, and records
 * how long detection, extraction and comparison take in EngineTimings.
 */
package face.quality

import com.mt.facerecognition.engine.FaceRecognitionManager.ImageBuffer
import app.facerecog.CompareResult
import app.facerecog.PfsdkFace
import facerecognition.model.FaceFeature

class RecognitionEngine(
    modelFolderPath: String,
    config: FaceConfig
) {

    private val featureEngine = FaceFeatureEngine()
    private val faceTracker = FaceProcessor(config.threshold)
    private val timer = EngineTimings()

    init {
        // check throws IllegalStateException when initialize returns false, so no engine exists
        // without loaded models.
        check(featureEngine.initialize(modelFolderPath, config)) {
            "Recognition engine could not be initialized from $modelFolderPath"
        }
    }

    fun extractFaces(
        imageBuffer: ImageBuffer,
        frameIndex: Int?
    ): List<PfsdkFace> {
        val fT1 = System.nanoTime()
        val faceData = featureEngine.recognizeSingleImage(imageBuffer) ?: return emptyList()
        // Dividing nanoseconds by 1_000_000.0 gives milliseconds, so 2_500_000 ns is 2.5 ms; a
        // null detection returns early without recording a timing.
        timer.recordDetectTime((System.nanoTime() - fT1) / 1_000_000.0)
        
        val eT2 = System.nanoTime()
        val result = faceTracker.extractFaces(faceData, frameIndex)
        timer.recordExtractTime((System.nanoTime() - eT2) / 1_000_000.0, faceData.faceCount)
        return result
    }


    fun compareFeatures(
        feature1: FaceFeature,
        feature2: FaceFeature,
        threshold: Float
    ): CompareResult {
        val t1 = System.nanoTime()
        val result = featureEngine.compareFaces(feature1, feature2, threshold)
        timer.recordCompareTime((System.nanoTime() - t1) / 1_000_000.0)
        return result
    }

    fun release() {
        featureEngine.release()
    }

    fun resetTimings() {
        timer.reset()
    }
}
