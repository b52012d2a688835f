package face.quality

import android.util.Size

/**
 * FaceFinalizationProcessor uses offset as the minimum appearance ratio; faces below it are
 * removed.
 */
class FaceMergeConfig(
    val minRatio: Float,
    val workingSize: Size,
    val sizeScale: Float? = null,
    val enabled: Boolean = false,
    val threshold: Float = 0.5f,
    val offset: Float = 0.0f
)

/** The name FaceMeHelper and the engines use for this configuration. */
typealias FaceConfig = FaceMergeConfig
