package app.layer2

import app.clip.TimelineTrack

/**
 * Track classification: the track's own role when it is set and not blank,
 * otherwise the track type's name in lower case.
 */
data class TrackRole(val value: String) {
    companion object {
        /**
         * A whitespace-only role counts as unset and falls back to the type name.
         */
        fun fromTrack(track: TimelineTrack): TrackRole =
            TrackRole(track.role?.takeIf { it.isNotBlank() } ?: track.type.name.lowercase())
    }
}
