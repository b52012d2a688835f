package app.layer2

import app.playback.VideoSizeInfo
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip
import model.MediaInfo

/**
 * One media item made ready for a timeline track: [length] is the timeline unit spanning the
 * item's whole duration, holding its video clip (path, MIME type, size, orientation, size info).
 */
class Clip private constructor(val length: TimelineUnit) {
    companion object {
        /** [trim], when enabled, limits the clip to its start..end (microseconds of the media). */
        @JvmStatic
        fun create(item: MediaInfo, sizeInfo: VideoSizeInfo?, trim: TrimRange?): Clip {
            val video = TimelineVideoClip(item.path)
            video.setMimeType(item.mimeType)
            video.setWidth(item.width)
            video.setHeight(item.height)
            video.setOrientation(item.rotation)
            video.setVideoSizeInfo(sizeInfo)
            val inUs = if (trim != null && trim.enabled) trim.start else 0L
            val outUs = if (trim != null && trim.enabled) trim.end else item.duration
            video.setInTimeUs(inUs)
            video.setOutTimeUs(outUs)
            video.setOriginalDurationUs(item.duration)
            val unit = TimelineUnit()
            unit.setTimelineClip(video)
            unit.setBeginUs(0L)
            unit.setEndUs(outUs - inUs)
            return Clip(unit)
        }
    }
}
