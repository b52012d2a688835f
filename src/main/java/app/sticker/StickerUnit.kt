/*
 * Wraps one sticker profile, built from a map as either an image or a text-art entry, and turns it
 * into a single TimelineUnit holding a PiP clip or a title clip. createTimelineUnit builds that
 * unit once and caches it. updateProfile and setEndLimit clear the cache when the size or text
 * fields change or the end limit moves. applyToPiPClip and applyToTitleClip copy profile fields
 * onto a clip, both when the unit is built and when updateEffect re-applies them. updateEffect
 * reads the cached unit through !!, so it needs createTimelineUnit to have run since the last
 * cache reset. The apply methods read the preview size stored by createTimelineUnit.
 */
package app.sticker

import app.effect.EffectManager
import app.layer.EffectMapper
import app.log.Diagnostics
import app.media.timeline.BlendingCut
import app.media.timeline.Cut
import app.media.timeline.MediaTitle
import app.preview.PreviewSize
import app.media2.MathUtils
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit
import kotlin.math.abs

class StickerUnit(private val profileId: String, profile: Map<String, Any?>) {

    companion object {
        const val TAG = "StickerUnit"
    }

    private var profile: StickerInfo = StickerInfo(profile)
    private var cachedUnit: TimelineUnit? = null
    /**
     * Stays 0 by 0 until createTimelineUnit stores its argument, and the apply methods size and
     * lay out clips from it.
     */
    private var previewSize = PreviewSize(0, 0)
    /**
     * Only a value above 0 clamps the unit's end; 0 or below means no limit.
     */
    private var endLimitUs: Long = 0
    /**
     * Forces opacity 0 on the next apply call; changing it does not clear the cached unit.
     */
    private var transparent = false

    /**
     * Returns false if the id differs or the current profile has neither image nor text data. A
     * field missing from the new profile is replaced by a default (-1, "", 2), so it matches only
     * when the current value equals that default. A missing Double compares unequal to any
     * non-null current value.
     */
    fun isSameProfile(newData: Map<String, Any?>): Boolean {
        if (newData["id"] as String? != id) return false

        val newProfile = StickerInfo(newData)
        if (profile.hasImageInfo) {
            if (profile.imageInfo!!.timing.startMicros != newProfile.imageInfo?.timing?.startMicros ?: -1L) return false
            if (profile.imageInfo!!.timing.endMicros != newProfile.imageInfo?.timing?.endMicros ?: -1L) return false
            if (!profile.imageInfo!!.renderWidth.isNearlyEqual(newProfile.imageInfo?.renderWidth)) return false
            if (!profile.imageInfo!!.renderHeight.isNearlyEqual(newProfile.imageInfo?.renderHeight)) return false
        } else if (profile.hasTextArtInfo) {
            if (profile.textArtInfo!!.timeRange.startUs != newProfile.textArtInfo?.timeRange?.startUs ?: -1L) return false
            if (profile.textArtInfo!!.timeRange.endUs != newProfile.textArtInfo?.timeRange?.endUs ?: -1L) return false
            if (profile.textArtInfo!!.text != newProfile.textArtInfo?.text ?: "") return false
            if (profile.textArtInfo!!.styleGuid != newProfile.textArtInfo?.styleGuid ?: "") return false
            if (profile.textArtInfo!!.fontName != newProfile.textArtInfo?.fontName ?: "") return false
            if (!profile.textArtInfo!!.fontSize.isNearlyEqual(newProfile.textArtInfo?.fontSize)) return false
            if (profile.textArtInfo!!.alignment != newProfile.textArtInfo?.alignment ?: 2) return false
            if (profile.textArtInfo!!.foregroundColor != newProfile.textArtInfo?.foregroundColor ?: -1) return false
            if (!profile.textArtInfo!!.width.isNearlyEqual(newProfile.textArtInfo?.width)) return false
            if (!profile.textArtInfo!!.height.isNearlyEqual(newProfile.textArtInfo?.height)) return false
            if (!profile.textArtInfo!!.indent.isNearlyEqual(newProfile.textArtInfo?.indent)) return false
        } else {
            return false
        }
        return true
    }

    /**
     * Checks fewer fields than isSameProfile: only size for images, and text, font size, alignment
     * and dimensions for text. Timing, font name and color are not checked. Returns false when the
     * two profiles are not both image or both text.
     */
    fun StickerInfo.isChanged(other: StickerInfo): Boolean =
        if (hasImageInfo && other.hasImageInfo) {
            imageInfo.let {
                !it?.renderWidth.isNearlyEqual(other.imageInfo?.renderWidth) ||
                        !it?.renderHeight.isNearlyEqual(other.imageInfo?.renderHeight)
            }
        } else if (hasTextArtInfo && other.hasTextArtInfo) {
            textArtInfo!!.let {
                !(it.text == other.textArtInfo!!.text) ||
                        !(it.fontSize.isNearlyEqual(other.textArtInfo!!.fontSize)) ||
                        !(it.alignment == other.textArtInfo!!.alignment) ||
                        !(it.width.isNearlyEqual(other.textArtInfo!!.width)) ||
                        !(it.height.isNearlyEqual(other.textArtInfo!!.height)) ||
                        !(it.indent.isNearlyEqual(other.textArtInfo!!.indent))
            }
        } else false

    /**
     * Two non-null values match when they differ by less than epsilon, for example 1.0 and
     * 1.0000005. Otherwise the values match only if both are null.
     */
    private fun Double?.isNearlyEqual(other: Double?, epsilon: Double = 1e-6) =
        if (this != null && other != null) abs(this - other) < epsilon else this == other

    /**
     * Requires imageInfo. The out time is the duration counted from 0; for example, start
     * 2_000_000 and end 5_000_000 give outTimeUs 3_000_000. The radian rotation is converted to
     * degrees and truncated by toInt.
     */
    fun applyToPiPClip(clip: TimelinePiPClip) {
        clip.profileId = profileId
        val size = profile.estimateSize(previewSize)
        clip.width = size.width.toInt()
        clip.height = size.height.toInt()
        clip.opacity = if (transparent) 0f else profile.opacity.toFloat()
        clip.flipHorizontal = profile.flipped
        clip.inTimeUs = 0
        clip.outTimeUs =
            profile.imageInfo!!.timing.endMicros - profile.imageInfo!!.timing.startMicros
        clip.piPEffect.setPosition(
            profile.center.x, profile.center.y
        )
        clip.piPEffect.setRotate(Math.toDegrees(profile.rotation).toInt())
        clip.piPEffect.setScale(
            profile.imageInfo!!.renderWidth.toFloat(), profile.imageInfo!!.renderHeight.toFloat()
        )
    }

    /**
     * Requires textArtInfo. If no enumerated font has the profile's font name, the registry
     * default is used.
     */
    fun applyToTitleClip(clip: TimelineTitleClip) {
        clip.profileId = profileId
        clip.originalDurationUs = -1L

        val textArt = profile.textArtInfo!!
        val font = FontRegistry.enumerateFonts().find { it.name == textArt.fontName } ?: FontRegistry.getDefault()
        val text = TextLayout.buildTitle(textArt.text, textArt, previewSize)
        Diagnostics.Logger.d(TAG, "configText: font.name:${font.name}, path:${font.path}")
        clip.text = text
        clip.setFontName(font.name)
        clip.setFontPath(font.path)
        clip.setTypeface(font.typeface)

        clip.setCoordinates(profile.center.x, profile.center.y, 0f, 0f,
            2,
            2,
            Math.toDegrees(profile.rotation).toInt())

        clip.fontSize = textArt.fontSize.toFloat()
        clip.fontColor = textArt.foregroundColor.toArgb()

        clip.shadowColor = textArt.shadowColor.toArgb()
        // Only the x component of the shadow offset drives the distance and the enabled flag.
        clip.shadowDistance = MathUtils.toShadowDistance(textArt.shadowOffset.x)
        clip.shadowEnabled = textArt.shadowOffset.x != 0f
        clip.shadowBlurRadius = textArt.shadowBlurRadius.toFloat()
        clip.textAlignment = textArt.alignment

        // The border width is 3% of the absolute stroke width, so a stroke of -10 gives 0.3. When
        // the stroke is zero the width is left as it was and the border is just disabled.
        if (textArt.strokeWidth != 0.0) {
            clip.borderWidth = abs((0.03 * textArt.strokeWidth).toFloat())
        }
        clip.borderColor = textArt.strokeColor.toArgb()
        clip.borderEnabled = textArt.strokeWidth != 0.0

        clip.opacity = if (transparent) 0f else textArt.textOpacity.toFloat()
        clip.setUnderline(textArt.underline)
        clip.setBackgroundAttr(
            textArt.backgroundMode,  // background mode
            textArt.backgroundColor.toArgb(), // background color
            textArt.backgroundRadius.toFloat()
        )
        clip.indent = textArt.indent.toFloat()

        val effect = EffectManager.getEffect("Title", "Default")
        clip.setEffect(effect)

        // The clip runs from 0 for the profile's duration; begin and end on the timeline are set
        // on the unit by createTimelineUnit.
        clip.inTimeUs = 0
        clip.outTimeUs = textArt.timeRange.endUs - textArt.timeRange.startUs
        clip.originalDurationUs = -1L
    }

    /**
     * Once a unit is cached it is returned as is, and a different previewSize argument is ignored
     * until the cache is cleared. The image branch is checked first, so a profile that has both
     * kinds of data builds a PiP clip.
     */
    fun createTimelineUnit(previewSize: PreviewSize): TimelineUnit {
        if (cachedUnit != null) return cachedUnit!!

        // Must be stored before the apply methods run, because they read the field, not the
        // parameter.
        this.previewSize = previewSize
        var newUnit: TimelineUnit? = null
        when {
            profile.hasImageInfo -> {
                val unit = TimelineUnit()
                val size = profile.estimateSize(previewSize)
                val clip = TimelinePiPClip(
                    profile.imageInfo!!.stickerPath,
                    "image/png",
                    size.width.toInt(),
                    size.height.toInt(),
                    0,
                    profile.center.x,
                    profile.center.y,
                    profile.imageInfo!!.renderWidth.toFloat(),
                    profile.imageInfo!!.renderHeight.toFloat(),
                )
                applyToPiPClip(clip)
                unit.timelineClip = clip
                unit.beginUs = profile.imageInfo!!.timing.startMicros
                // Clamps to the limit when it is set; for example, end 8_000_000 with limit
                // 5_000_000 gives 5_000_000.
                unit.endUs =
                    if (endLimitUs > 0) minOf(
                        endLimitUs,
                        profile.imageInfo!!.timing.endMicros
                    ) else profile.imageInfo!!.timing.endMicros
                newUnit = unit
            }

            profile.hasTextArtInfo -> {
                val unit = TimelineUnit()
                val clip = TimelineTitleClip(null)
                applyToTitleClip(clip)
                unit.timelineClip = clip
                unit.beginUs = profile.textArtInfo!!.timeRange.startUs
                unit.endUs = if (endLimitUs > 0) minOf(
                    endLimitUs,
                    profile.textArtInfo!!.timeRange.endUs
                ) else profile.textArtInfo!!.timeRange.endUs
                newUnit = unit
            }
        }
        // A profile with neither image nor text data throws here, and the cache stays null.
        cachedUnit = newUnit ?: throw IllegalArgumentException("createTimelineUnit failed!")
        Diagnostics.Logger.d("StickerInfo", "createTimelineUnit: $cachedUnit")
        return cachedUnit!!
    }

    /**
     * Example of the first rule: cached end 8_000_000 and new limit 5_000_000 clear the cache.
     * Example of the second: cached end 5_000_000 came from a previous limit of 5_000_000, so a
     * new limit of 0 clears the cache and a rebuild restores the profile's own end. A negative
     * limit skips the first rule.
     */
    fun setEndLimit(endLimitMicros: Long) {
        val previousLimitUs = endLimitUs
        this.endLimitUs = endLimitMicros
        // The cache is dropped when the new limit cuts into the cached end, or when the cached end
        // was set by the previous limit and that limit changes.
        if (cachedUnit != null && endLimitMicros >= 0 && cachedUnit!!.endUs > endLimitUs) {
            cachedUnit = null
        }
        if (cachedUnit != null && previousLimitUs > 0 && cachedUnit!!.endUs == previousLimitUs &&
            endLimitMicros != previousLimitUs
        ) {
            cachedUnit = null
        }
    }

    val id get() = profileId

    /**
     * Always replaces the profile, but clears the cache only when isChanged reports a difference.
     * Otherwise the cached clip keeps its old values until an apply call copies the new ones.
     */
    fun updateProfile(profileData: Map<String, Any?>) {
        Diagnostics.Logger.d(TAG, "updateProfile id: $profileId")
        val newProfile = StickerInfo(profileData)

        if (profile.isChanged(newProfile)) {
            cachedUnit = null
        }
        profile = newProfile
    }

    /**
     * For images, work happens only when the cut is a BlendingCut; for text, only when its media
     * is a MediaTitle. Other cuts do nothing. In either matching case the cached unit must exist,
     * or the !! throws. The profile is re-applied before EffectMapper, so the mapper's settings
     * are not overwritten by profile values.
     */
    fun updateEffect(cut: Cut) {
        Diagnostics.Logger.d(
            TAG,
            "updateEffect id: $profileId, isStickerImage: ${profile.hasImageInfo}, isText: ${profile.hasTextArtInfo}"
        )

        if (profile.hasImageInfo) {
            (cut as? BlendingCut)?.let { blendingCut ->
                with(cachedUnit!!) {
                    applyToPiPClip(timelineClip as TimelinePiPClip)
                    EffectMapper.applyPiPClip(timelineClip as TimelinePiPClip,
                        blendingCut.blending.transition,
                        blendingCut,
                        this)
                }
            }
        } else if (profile.hasTextArtInfo) {
            val mediaEffect = cut.media
            (mediaEffect as? MediaTitle)?.let { mediaTitle ->
                val clip = cachedUnit!!.timelineClip as TimelineTitleClip
                applyToTitleClip(clip)
                EffectMapper.applyTitleClip(
                    clip, mediaTitle, previewSize.width, previewSize.height
                )
                // Lays out the title with the same stored preview size given to the mapper.
                mediaTitle.layout(previewSize.width, previewSize.height)
            }
        } else throw IllegalArgumentException("updateEffect failed!")
    }

    /**
     * Compares the start with the end limit even when no limit is set; with limit 0, any start of
     * 0 or later gives false.
     */
    fun startsBefore() =
        if (profile.hasImageInfo) {
            profile.imageInfo!!.timing.startMicros < endLimitUs
        } else if (profile.hasTextArtInfo) {
            profile.textArtInfo!!.timeRange.startUs < endLimitUs
        } else false

    fun setTransparent(value: Boolean) {
        this.transparent = value
    }
}
