/*
 * Keeps an immutable list of project tracks and derives new projects for clip and track
 * replacements. Each change returns a fresh instance, or null when validation fails, so callers
 * can keep the old project.
 */
package app.layer2

import app.clip.ClipInfo
import app.clip.TimelineTrack
import app.clip.TrackType

data class TimelineProject private constructor(
  val tracks: List<TimelineProjectTrack>
) {
  fun withTracks(replacement: List<TimelineProjectTrack>): TimelineProject =
    TimelineProject(replacement)

  fun replaceClips(trackType: TrackType, trackId: String?, clips: List<ClipInfo>): TimelineProject? {
    // A null trackId picks the first track of that type; no match yields null.
    val index = if (trackId == null) tracks.indexOfFirst { it.trackType == trackType } else tracks.indexOfFirst { it.trackType == trackType && it.trackId.value == trackId }
    if (index < 0) return null
    return withTracks(tracks.toMutableList().also { it[index] = it[index].withClips(clips) })
  }

  fun replaceTrackItems(trackType: TrackType, replacements: List<TimelineTrack>): TimelineProject? {
    val replacementIds = replacements.map(TimelineTrack::uuid)
    // Rejects blank or duplicate uuids, and, below, any uuid already used by a track of another
    // type.
    if (replacementIds.any(String::isBlank) || replacementIds.distinct().size != replacementIds.size) return null
    val existingClipIds = tracks.asSequence().filterNot { it.trackType == trackType }.map { it.trackId.value }.toSet()
    if (replacementIds.any(existingClipIds::contains)) return null
    val sourceIndex = tracks.indexOfFirst { it.trackType == trackType }
    val teammates = tracks.filterNot { it.trackType == trackType }
    // Replacements go where the first track of this type stood; if there is none, findInsertIndex
    // places them by TRACK_ORDER.
    val insertionIndex = if (sourceIndex >= 0) sourceIndex.coerceAtMost(teammates.size) else findInsertIndex(teammates, trackType)
    val merged = teammates.toMutableList()
    merged.addAll(insertionIndex, replacements.mapIndexedNotNull { index, track -> TimelineProjectTrack.fromTimeline(track, index + insertionIndex) })
    // A size mismatch means fromTimeline dropped a track, so the whole replacement is rejected.
    if (merged.size != teammates.size + replacements.size) return null
    // Rebuilding through fromTimelines passes each track its final position and rechecks every
    // uuid.
    return fromTimelines(merged.map(TimelineProjectTrack::toProjectTrack))
  }

  private fun findInsertIndex(teammates: List<TimelineProjectTrack>, type: TrackType): Int {
    val targetOrderIndex = TRACK_ORDER.indexOf(type)
    if (targetOrderIndex < 0) return teammates.size
    // Returns the position of the first teammate ordered after type; for example, [MASTER, MUSIC]
    // with PIP gives 1. Types missing from TRACK_ORDER score -1 and never trigger this.
    teammates.forEachIndexed { index, track -> if (TRACK_ORDER.indexOf(track.trackType) > targetOrderIndex) return index }
    return teammates.size
  }

  companion object {
    val EMPTY = TimelineProject(emptyList())

    fun fromTimelines(timelines: List<TimelineTrack>): TimelineProject? {
      val identities = timelines.map(TimelineTrack::uuid)
      if (identities.any(String::isBlank) || identities.distinct().size != identities.size) return null
      val tracks = timelines.mapIndexedNotNull { index, timeline -> TimelineProjectTrack.fromTimeline(timeline, index) }
      return tracks.takeIf { it.size == timelines.size }?.let(::TimelineProject)
    }

    // Order in which track types are laid out when a new track is inserted.
    private val TRACK_ORDER = listOf(
      TrackType.MASTER, TrackType.PIP, TrackType.MUSIC,
      TrackType.ENHANCE_VOICE, TrackType.TEXT_TO_SPEECH, TrackType.AUDIO_DENOISE
    )
  }
}
