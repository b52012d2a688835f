/*
 * Wraps a TimelineTrack with a parsed TrackId, a role, a z order and capabilities derived from the
 * track. withClips and toProjectTrack convert back to TimelineTrack so that the capabilities are
 * recomputed from the same data.
 */
package app.layer2

import app.clip.ClipInfo
import app.clip.TimelineTrack
import app.clip.TrackType

data class TimelineProjectTrack(
    val trackId: TrackId,
    val trackType: TrackType,
    val role: TrackRole,
    val zOrder: Int,
    val clips: List<ClipInfo>,
    val capabilities: TrackCapabilities,
) {
    fun withClips(newClips: List<ClipInfo>): TimelineProjectTrack {
        // Capabilities are rebuilt from a track carrying the new clips, so they match the replaced
        // clip list. zOrder and the other fields are kept unchanged.
        val updated = toProjectTrack().copy(clips = newClips)
        return copy(
            clips = newClips,
            capabilities = TrackCapabilities.fromTrack(updated),
        )
    }

    fun toProjectTrack(): TimelineTrack {
        return TimelineTrack(
            uuid = trackId.value,
            type = trackType,
            clips = clips,
            role = role.value,
        )
    }

    companion object {
        fun fromTimeline(track: TimelineTrack, zOrder: Int): TimelineProjectTrack? {
            // A uuid that TrackId cannot parse drops the whole track with a null result. Null
            // clips become an empty list.
            val trackId = TrackId.parseOrNull(track.uuid) ?: return null
            return TimelineProjectTrack(
                trackId = trackId,
                trackType = track.type,
                role = TrackRole.fromTrack(track),
                zOrder = zOrder,
                clips = track.clips ?: emptyList(),
                capabilities = TrackCapabilities.fromTrack(track),
            )
        }
    }
}
