/*
 * Prepares eye shadow data for a native preprocessing call. prepare() sizes two mask buffers from
 * the preview size and lines up colors, intensities and shimmer strengths with each pattern that
 * decoded. It passes these with a template-sized pixel array to preprocessEyeshadowModel, and the
 * results stay in alphaMask, shadowMask and pixels.
 */
package app.beauty

import app.preview.PreviewSize
import app.effect2.FaceConstants
import app.log.Diagnostics
import app.media3.VenusScope

class EyeShadowProfile(map: Map<String, Any>) : Toggleable(map) {
    private val colors = ArgbColor.fromMapList(map["colors"] as? List<Map<String, Any>>)?.map { it.argb }
    private val intensities =
        (map["colorIntensities"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }?.toCollection(ArrayList())
    private val models = map["models"] as? ArrayList<ByteArray>
    private val shimmerStrengths =
        (map["shimmerStrengths"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }?.toCollection(ArrayList())

    /**
     * Decoded once on first use; a model that fails to decode becomes null instead of throwing.
     */
    val patterns by lazy {
        models?.map {
            runCatching { AlphaMask(it, AlphaMask.alpha8Options) }.getOrNull()
        }
    }

    var halfWidth: Int = 0
        private set
    var height: Int = 0
        private set
    var alphaMask: ByteArray? = null
        private set
    var shadowMask: ByteArray? = null
        private set
    var pixels: IntArray? = null
        private set

    fun prepare(previewSize: PreviewSize?) {
        // Half the shorter preview side, or 640 with no preview size; a 1080 x 1920 preview gives
        // halfWidth 540 and height 360.
        halfWidth = (previewSize?.run {
            minOf(this.height, this.width)
        } ?: 1280) / 2
        height = halfWidth * 2 / 3

        // Sums a full-size and a half-size level: 540 * 360 + 270 * 180 = 243000 bytes for the
        // example above.
        val maskPixelCount = (0..1).sumOf { i -> (halfWidth shr i) * (height shr i) }
        val numColors = colors?.size ?: 0
        val patternArray = patterns?.filterNotNull()?.toTypedArray()
        val numPatterns = patternArray?.size ?: 0
        // Original positions of the decoded patterns, so each value is picked by where its pattern
        // sat in the models list: patterns [A, null, B] give indices [0, 2], and the second filled
        // color is colors[2].
        val patternIndices = patterns?.withIndex()?.filter { it.value != null }?.map { it.index }.orEmpty()
        if (numColors < numPatterns) {
            Diagnostics.warn(
                "EffectServicePlugin",
                "[Eye Shadow left] Color count is less than pattern count. color=$numColors, pattern=$numPatterns"
            )
        }
        // Only the first min(colors, patterns) entries are filled; the rest stay 0.
        val filledCount = minOf(numColors, numPatterns)
        val colorArgbArray =
            IntArray(numPatterns) { index -> if (index < filledCount) colors?.getOrNull(patternIndices[index]) ?: 0 else 0 }
        val colorAlphaArray =
            IntArray(numPatterns) { index -> if (index < filledCount) intensities?.getOrNull(patternIndices[index]) ?: 0 else 0 }
        val shimmerStrengthArray =
            IntArray(numPatterns) { index -> if (index < filledCount) shimmerStrengths?.getOrNull(patternIndices[index]) ?: 0 else 0 }
        alphaMask = ByteArray(maskPixelCount)
        shadowMask = ByteArray(maskPixelCount)
        pixels = IntArray(FaceConstants.TemplateConstants.templateWidth * FaceConstants.TemplateConstants.templateHeight)
        VenusScope.current().preprocessEyeshadowModel(
            pixels,
            patternArray,
            colorArgbArray,
            colorAlphaArray,
            numPatterns,
            FaceConstants.TemplateConstants.templateWidth,
            FaceConstants.TemplateConstants.templateHeight,
            halfWidth,
            height,
            shimmerStrengthArray,
            2,
            alphaMask,
            shadowMask
        )
    }
}
