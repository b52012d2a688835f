package app.layer2

import app.clip.TimelineTrack2
import app.clip.TrackType

data class TimelineProjectTrack(
    val id: TrackId,
    val type: TrackType,
    val role: TrackRole,
    val zOrder: Int,
    val clips: List<TimelineClip2>,
    val capabilities: TrackCapabilities,
) {
    fun withClips(newClips: List<TimelineClip2>): TimelineProjectTrack {
        // Capabilities are recomputed from a project track holding the new clips, so they never
        // describe the old clip list.
        val updated = toProjectTrack().copy(clips = newClips)
        return copy(
            clips = newClips,
            capabilities = TrackCapabilities.fromTrack(updated),
        )
    }

    fun toProjectTrack(): TimelineTrack2 {
        return TimelineTrack2(
            uuid = id.value,
            type = type,
            clips = clips,
            role = role.value,
        )
    }

    companion object {
        fun fromProjectTrack(track: TimelineTrack2, zOrder: Int): TimelineProjectTrack? {
            // A uuid that TrackId.from rejects drops the whole track as null; null clips become an
            // empty list.
            val trackId = TrackId.from(track.uuid) ?: return null
            return TimelineProjectTrack(
                id = trackId,
                type = track.type,
                role = TrackRole.from(track),
                zOrder = zOrder,
                clips = track.clips ?: emptyList(),
                capabilities = TrackCapabilities.fromTrack(track),
            )
        }
    }
}
