/*
 * Pairs a render category with the adjustment settings that one clip layer needs. The companion
 * derives both from a clip's profile map and an extra ProfileState. equals and hashCode compare
 * only category and adjustment, so two requirements are equal when both fields match. The category
 * follows a fixed precedence: VENUS over NON_VENUS over NONE.
 */
package app.layer2

import app.effect2.ProfileManager
import beauty.BeautyFeature

/** Render category and adjustment settings required by one clip layer. */
internal class LayerRenderResourceRequirement(
    val category: RenderCategory,
    val adjustment: LayerAdjustmentSettings,
) {
    /**
     * Two requirements are equal only when both category and adjustment are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayerRenderResourceRequirement) return false
        if (category != other.category) return false
        if (adjustment != other.adjustment) return false
        return true
    }

    /**
     * Combines the same two fields in the same order as equals, so equal requirements hash alike.
     */
    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + adjustment.hashCode()
        return result
    }

    override fun toString(): String {
        return "LayerRenderResourceRequirement(category=$category, adjustment=$adjustment)"
    }

    companion object {
        /** Modes outside this set require a Venus pipeline. */
        private val supportedModes = setOf(
            BeautyFeature.BRIGHTNESS,
            BeautyFeature.CONTRAST,
            BeautyFeature.EXPOSURE,
            BeautyFeature.SATURATION,
            BeautyFeature.SHARPEN,
            BeautyFeature.HIGHLIGHTS,
            BeautyFeature.SHADOWS,
            BeautyFeature.LIGHT,
            BeautyFeature.DARK,
            BeautyFeature.TEMPERATURE,
            BeautyFeature.TINT,
            BeautyFeature.COLOR_EFFECT,
            BeautyFeature.ANIMATION,
            BeautyFeature.BACKGROUND,
            BeautyFeature.REMOVE_BACKGROUND,
        )

        /**
         * True only for the modes listed in supportedModes.
         */
        fun supportsMode(mode: BeautyFeature): Boolean {
            return mode in supportedModes
        }

        /** Derives the render category required by the active modes and [extraProfile]. */
        fun resourceRequirementFor(
            clipProfiles: Map<BeautyFeature, Float>?,
            extraProfile: ProfileManager.ProfileState,
        ): LayerRenderResourceRequirement {
            val settings = LayerAdjustmentSettings.fromMap(clipProfiles)
            // A mode counts only if it is a key of clipProfiles and ProfileManager reports it
            // active. A null map gives no active modes.
            val activeModes = (clipProfiles ?: emptyMap()).keys.filter { mode ->
                clipProfiles != null && ProfileManager.isModeActive(mode, clipProfiles)
            }
            // Text art alone forces VENUS, as does any active mode outside supportedModes.
            val requiresVenus = extraProfile.hasTextArt ||
                activeModes.any { it !in supportedModes }
            // NON_VENUS is needed when the settings lack supported layer filters, when any
            // supported mode is active, or when speech, stickers or eye makeup are present. With
            // no active modes and no extras, the result is NONE only if hasSupportedLayerFilters()
            // returns true.
            val requiresNonVenus = !settings.hasSupportedLayerFilters() ||
                activeModes.any { it in supportedModes } ||
                extraProfile.hasSpeech ||
                extraProfile.hasSticker ||
                extraProfile.hasEyeMakeup

            // Precedence matters here. Active BRIGHTNESS plus one active mode outside the set
            // makes both flags true, and the result is VENUS.
            return LayerRenderResourceRequirement(
                category = when {
                    requiresVenus -> RenderCategory.VENUS
                    requiresNonVenus -> RenderCategory.NON_VENUS
                    else -> RenderCategory.NONE
                },
                adjustment = settings,
            )
        }
    }
}
