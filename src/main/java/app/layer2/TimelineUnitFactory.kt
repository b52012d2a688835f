/*
 * Turns one ClipInfo into a TimelineUnit that spans its full timing range with volume 0. The clip
 * inside is either a picture-in-picture clip placed by the clip's 2D transform or a plain video
 * clip that carries the clip speed. Both kinds get a black color pattern with the given width and
 * height as aspect ratio and are tagged with the clip uuid.
 */
package app.layer2

import android.graphics.Color
import app.clip.ClipInfo
import com.renvivel.ycvbeauty.movie.gson.ColorPatternEffect
import com.renvivel.ycvbeauty.movie.gson.TimelineClip
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip

internal object TimelineUnitFactory {
    fun createUnit(
        clip: ClipInfo,
        width: Int,
        height: Int,
        usePip: Boolean
    ): TimelineUnit {
        val timing = RenderConversions.toClipTiming(clip)
        // Measured to fullEndUs rather than endUs, and the unit below ends at fullEndUs too.
        val durationUs = timing.fullEndUs - timing.startUs
        val colorPattern = ColorPatternEffect(Color.BLACK).apply {
            setAspectRatioWidth(width)
            setAspectRatioHeight(height)
        }
        val timelineClip: TimelineClip = if (usePip) {
            val transform = clip.transform2d
            // tx and ty are offset by 0.5, so a missing transform gives position (0.5, 0.5) with
            // scale 1; tx 0.1 gives 0.6.
            TimelinePiPClip(
                null,
                null,
                width,
                height,
                0,
                (transform?.tx?.toFloat() ?: 0f) + 0.5f,
                (transform?.ty?.toFloat() ?: 0f) + 0.5f,
                transform?.sx?.toFloat() ?: 1f,
                transform?.sy?.toFloat() ?: 1f,
            ).apply {
                // The source range runs from 0 for the whole duration, which also becomes the
                // original duration.
                setInTimeUs(0L)
                setOutTimeUs(durationUs)
                setOriginalDurationUs(durationUs)
                setProfileId(clip.uuid)
                setColorPattern(colorPattern)
            }
        } else {
            TimelineVideoClip(null).apply {
                setWidth(width)
                setHeight(height)
                setInTimeUs(0L)
                setOutTimeUs(durationUs)
                setOriginalDurationUs(durationUs)
                setClipProfileId(clip.uuid)
                // Speed goes on the video clip here, while the picture-in-picture branch leaves it
                // to the unit.
                setSpeed(timing.speed)
                setVolume(0f)
                setColorPattern(colorPattern)
            }
        }
        // The unit is placed from startUs to fullEndUs and carries the speed in both branches.
        return TimelineUnit().apply {
            setTimelineClip(timelineClip)
            setBeginUs(timing.startUs)
            setEndUs(timing.fullEndUs)
            setSpeed(timing.speed)
            setVolume(0f)
        }
    }
}
