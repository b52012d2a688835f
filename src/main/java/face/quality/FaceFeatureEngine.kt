/*
 * Wraps a FaceRecognitionManager so callers can load four model files from one folder, detect
 * faces in an image and extract their features, and score two features against a threshold.
 * initialize, or initializeRecognizer called directly, must run first. It creates the manager and
 * the extraction config that recognizeSingleImage and compareFaces then read; calling those
 * earlier fails on the unset lateinit fields. The minimum face width and the detection options are
 * fixed once at setup from the working frame size. release frees the manager and clears the
 * initialized flag.
 */
package face.quality

import android.util.Log
import android.util.Size
import app.facerecog.CompareResult
import com.mt.facerecognition.engine.FaceRecognitionManager
import facerecognition.model.DetectionMode
import facerecognition.model.DetectionParameter
import facerecognition.model.FaceExtractConfig
import facerecognition.model.FaceFeature
import facerecognition.model.FaceRecognitionConfig
import facerecognition.model.OutputOrder
import facerecognition.model.Preference
import facerecognition.model.SpeedLevel
import java.io.File
import java.util.Locale

/**
 * 人脸识别引擎。
 *
 * 封装 [FaceRecognitionManager]，提供：
 *  - 模型初始化与校验
 *  - 人脸检测 + 特征提取
 *  - 人脸比对（两个 FaceFeature 的相似度）
 */
class FaceFeatureEngine {

    companion object {
        private const val TAG = "RecognitionEngine"
    }

    /**
     * Set only by initialize and cleared by release; it records whether the last setup succeeded.
     */
    private var initialized = false
    private lateinit var extraConfig: FaceExtractConfig
    private lateinit var faceRecognitionManager: FaceRecognitionManager

    /**
     * 初始化人脸识别引擎。
     *
     * 从指定的文件夹加载 4 个模型文件：
     *  - sdl_dynamic_transposed.tflite（检测）
     *  - FaceAttr.tflite（属性）
     *  - fsa.tflite
     *  - FaceRecog_251030.tflite（特征提取）
     */
    fun initialize(modelFolderPath: String, faceConfig: FaceConfig): Boolean {
        initialized = initializeRecognizer(modelFolderPath, faceConfig.workingSize, faceConfig.sizeScale)
        return initialized
    }

    fun initializeRecognizer(
        modelFolderPath: String,
        frameSize: Size,
        sizeScale: Float?
    ): Boolean {
        // A new manager is created on every call, replacing whatever instance this field held
        // before.
        faceRecognitionManager = FaceRecognitionManager()

        // 确保路径以 "/" 结尾，方便拼接模型名
        val folder = if (!modelFolderPath.endsWith("/")) {
            "$modelFolderPath/"
        } else {
            modelFolderPath
        }

        val detectionModel = "${folder}sdl_dynamic_transposed.tflite"
        val attributeModel = "${folder}FaceAttr.tflite"
        val maskFilterModel = "${folder}fsa.tflite"
        val featureModel = "${folder}FaceRecog_251030.tflite"

        // 检查模型文件是否存在，缺失时输出缺失的文件名
        val models = listOf(detectionModel, attributeModel, maskFilterModel, featureModel)
        // All four files are checked before the manager is touched, so the log names every missing
        // model at once; a folder lacking two models logs both file names and returns false.
        val missing = models.filter { !File(it).exists() }
        if (missing.isNotEmpty()) {
            Log.wtf(TAG, Throwable("FaceMe initialize FAILED. Missing models: ${missing.joinToString { it.substringAfterLast("/") }}"))
            return false
        }

        val config = FaceRecognitionConfig().apply {
            preference = Preference.NONE                      // no preference
            detectionSpeedLevel = SpeedLevel.DEFAULT
            maxDetectionThreads = 4                           // max detection threads
            extractionSpeedLevel = SpeedLevel.DEFAULT
            maxExtractionThreads = 4                          // max extraction threads
        }

        if (!faceRecognitionManager.initialize(detectionModel, attributeModel, maskFilterModel, featureModel, config)) {
            Log.e(TAG, "Face Recognition Manager initialization FAILED!!!")
            return false
        }

        // ---- 设置提取参数
        val frameRatio = Math.max(1.0f, frameSize.height / frameSize.width.toFloat())

        // Example: a 480x640 frame with no scale gives ratio 1.3333 and a width of 64, which is
        // above the floor of 55. A sizeScale of 0.2 at width 480 gives 96.
        val computedMinFaceWidth = if (sizeScale != null) {
            // A given sizeScale is a plain fraction of frame width and ignores the aspect ratio;
            // 0.05 at width 480 gives 24, which the floor below then lifts to 55.
            sizeScale * frameSize.width
        } else {
            // Without a scale the minimum is 10% of width, enlarged by height/width for portrait
            // frames, while landscape frames keep a ratio of 1 because of the max with 1.0.
            0.1f * frameRatio * frameSize.width
        }
        // 55 is the lowest minimum face width ever passed on, and the value is truncated to Int
        // when it is set.
        val usedMinFaceWidth = Math.max(55f, computedMinFaceWidth)

        Log.d(
            TAG,
            ("initializeRecognizer: frameSize=$frameSize, " +
                    "frameRatio=%.4f, computedMinFaceWidth=%.2f, usedMinFaceWidth=%.2f").format(
                        frameRatio, computedMinFaceWidth, usedMinFaceWidth
                    )
        )

        // These options apply to the extraction path that recognizeSingleImage uses, and the
        // output order requests confidence ordering of detected faces.
        faceRecognitionManager.setExtractionOption(DetectionParameter.MIN_FACE_WIDTH, usedMinFaceWidth.toInt())
        faceRecognitionManager.setExtractionOption(DetectionParameter.DETECTION_SPEED_LEVEL, SpeedLevel.ULTRA_HIGH.value)
        faceRecognitionManager.setExtractionOption(DetectionParameter.DETECTION_OUTPUT_ORDER, OutputOrder.CONFIDENCE.value)
        faceRecognitionManager.setExtractionOption(DetectionParameter.DETECTION_MODE, DetectionMode.NORMAL.value)
        faceRecognitionManager.setExtractionOption(DetectionParameter.TRACKING_MODE, DetectionMode.NORMAL.value)

        // Reset to defaults once here and reused unchanged for every extraction call.
        extraConfig = FaceExtractConfig().also { it.reset() }

        return true
    }

    /**
     * 释放引擎资源。
     */
    fun release() {
        // Throws if called before initializeRecognizer has assigned the manager, since the field
        // is lateinit.
        faceRecognitionManager.release()
        initialized = false
    }

    /**
     * 对单张图像执行检测 + 特征提取。
     *
     * @return 如果检测到人脸返回 [FaceData]，否则返回 null（无脸）。
     */
    fun recognizeSingleImage(imageBuffer: FaceRecognitionManager.ImageBuffer): FaceExtractionResult? {
        // Only one buffer is sent, so entry 0 holds that image's face count and every per-face
        // getter below uses image index 0.
        val resultArray = faceRecognitionManager.extractFace(extraConfig, listOf(imageBuffer))
        if (resultArray.isNullOrEmpty()) return null
        Log.d(TAG, "recognizeSingleImage: detected ${resultArray[0]} faces")
        val detectNum = resultArray[0].toInt() // number of detected faces
        if (detectNum <= 0) {
            return null // 无脸，返回 null
        }

        // Each list is built over the same index range, so all lists share order and length; a
        // count of 2 yields two-element lists where index 1 in each refers to the same face.
        return FaceExtractionResult(
            faceCount = detectNum,
            faceInfos = (0 until detectNum).map { index -> faceRecognitionManager.getFaceInfo(0, index) },
            faceLandmarks = (0 until detectNum).map { index -> faceRecognitionManager.getFaceLandmark(0, index) },
            poses = (0 until detectNum).map { index -> faceRecognitionManager.getFaceAttribute(0, index).pose },
            features = (0 until detectNum).map { index -> faceRecognitionManager.getFaceFeature(0, index) }
        )
    }

    /**
     * 对比两个人脸特征。
     *
     * @param feature1 第一个人脸特征
     * @param feature2 第二个人脸特征
     * @param faceMeExtractThreshold 匹配阈值
     * @return [CompareResult] 包含相似度分数和是否匹配
     */
    fun compareFaces(
        feature1: FaceFeature,
        feature2: FaceFeature,
        faceMeExtractThreshold: Float
    ): CompareResult {
        // The score is compared with the threshold inclusively, so a score exactly equal to the
        // threshold counts as a match.
        val rate = faceRecognitionManager.compareFaceFeature(feature1, feature2)
        Log.d(TAG, "att1 = $feature1, att2 = $feature2")
        // Locale.US keeps the decimal separator a dot in the log whatever the device locale is.
        Log.d(TAG, "faceMe.compare: confidence=%.4f, %s".format(Locale.US, rate, rate >= faceMeExtractThreshold))
        return CompareResult().apply {
            setSimilarity(rate)
            setMatched(rate >= faceMeExtractThreshold)
        }
    }
}
