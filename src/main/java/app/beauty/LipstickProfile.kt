/*
 * Decodes lipstick settings from a map into filter values: a blend mode, style, gloss level,
 * colors, shimmer and transition. Each decoded color later becomes a LipStickProfile that shares
 * this profile's ratio and feather strength.
 */
package app.beauty

import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter
import com.torletro.youcammakeup.jniproxy.UIShimmer

class LipstickProfile(map: Map<String, Any>) : Toggleable(map) {
    // Indices outside the list fall back to THICK
    fun toBlendMode(i: Int) = listOf(
        CLMakeupLiveLipStickFilter.BlendMode.THICK,
        CLMakeupLiveLipStickFilter.BlendMode.BRIGHT,
        CLMakeupLiveLipStickFilter.BlendMode.GLOSS,
        CLMakeupLiveLipStickFilter.BlendMode.HIGH_GLOSS,
        CLMakeupLiveLipStickFilter.BlendMode.WET_PEARLIZED,
        CLMakeupLiveLipStickFilter.BlendMode.METALLIC,
        CLMakeupLiveLipStickFilter.BlendMode.HOLOGRAPHIC
    ).getOrNull(i) ?: CLMakeupLiveLipStickFilter.BlendMode.THICK

    /**
     * Missing or non-numeric numeric entries in this class all default to 0.
     */
    val intensity = (map["intensity"] as? Number)?.toInt() ?: 0

    val featherStrength = (map["featherStrength"] as? Number)?.toInt() ?: 0
    /**
     * A missing style selects the first LipstickStyle constant; an index outside the constants
     * throws.
     */
    val style: LipstickStyle =
        LipstickStyle.values()[(map["style"] as? Number)?.toInt() ?: 0]

    /**
     * Index into the blend modes of toBlendMode, 0 - 6
     */
    val type: CLMakeupLiveLipStickFilter.BlendMode =
        toBlendMode((map["type"] as? Number)?.toInt() ?: 0)

    val glossLevel = (map["glossLevel"] as? Number)?.toInt() ?: 0
    val colors =
        ArgbColor.fromMapList(map["colors"] as? List<Map<String, Any>>)

    val transitionDurationInMs = (map["transitionDurationInMS"] as? Number)?.toInt() ?: 0
    val transitionColor = ArgbColor.fromMap(map["transitionColor"] as? Map<String, Any>)
    /**
     * Uses the default shimmer when the entry is absent or fromMap returns null.
     */
    val shimmer: UIShimmer =
        ShimmerEffect.fromMap(map["shimmer"] as? Map<String, Any>)?.shimmer
            ?: ShimmerEffect.defaultShimmer

    val ratio = (map["ratio"] as? Number)?.toInt() ?: 0

    /**
     * Built lazily on first access, after construction, so ratio and featherStrength are already
     * set; a null colors list yields an empty list.
     */
    val lipstickProfiles by lazy {
        colors?.map {
            CLMakeupLiveLipStickFilter.LipStickProfile(
                it.red,
                it.green,
                it.blue,
                100,
                50,
                ratio,
                featherStrength
            )
        } ?: emptyList()
    }
}
