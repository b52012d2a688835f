/*
 * Holds the current timeline project and replaces it as a whole. Lookups read the published
 * project, and the try methods publish a new one only when validation succeeds.
 */
package app.layer2

import app.clip.ClipInfo
import app.clip.TimelineTrack
import app.clip.TrackType

class TimelineEditor {
    private val store = TimelineSnapshotBuilder()

    /**
     * Volatile so that a newly published project is visible to other threads that read it.
     */
    @Volatile
    var timeline: TimelineProject = TimelineProject.EMPTY
        private set

    /**
     * With a null id, returns the first clip of the first MASTER track; otherwise searches every
     * track's clips for a matching uuid.
     */
    fun findClip(clipId: String?): ClipInfo? = if (clipId == null) timeline.tracks.firstOrNull { it.trackType == TrackType.MASTER }?.clips?.firstOrNull() else timeline.tracks.asSequence().flatMap { it.clips.asSequence() }.firstOrNull { it.uuid == clipId }

    fun findClipId(trackType: TrackType, trackId: String?): String? = timeline.tracks.firstOrNull { it.trackType == trackType && (trackId == null || it.trackId.value == trackId) }?.trackId?.value

    fun buildProfile(
        timeUs: Long,
        state: TimelineState = TimelineState.default,
        profileSnapshot: (Collection<String>) -> ProfileSnapshot = { ProfileSnapshot.DEFAULT }
    ): FrameRenderPlan = store.buildSnapshot(timeline, timeUs, state, profileSnapshot)

  fun hasTrackOfType(trackType: TrackType): Boolean = timeline.tracks.any { it.trackType == trackType }

 fun canRenderAt(timeUs: Long): Boolean {
        // Read once so that the layer indices below address the same project the snapshot was
        // built from, even if another thread publishes a new one meanwhile.
        val project = timeline
        val snapshot = store.buildSnapshot(project, timeUs)
        if (snapshot.sortedLayers.isEmpty()) return false
    
        return snapshot.sortedLayers.all { layer ->
            val clip = project.tracks[layer.trackIndex].clips[layer.clipIndex]
            clip.imageClip != null
        }
    }

  fun tryReplaceClips(trackType: TrackType, trackId: String?, replacement: List<ClipInfo>): Boolean {
    // On a null result the timeline stays unchanged and false is returned.
    val next = timeline.replaceClips(trackType, trackId, replacement) ?: return false
    timeline = next
    return true
  }

  fun tryReplaceTracks(trackType: TrackType, replacement: List<TimelineTrack>): Boolean {
    val next = timeline.replaceTrackItems(trackType, replacement) ?: return false
    timeline = next
    return true
  }

  fun tryReplaceProject(replacement: List<TimelineTrack>): Boolean {
    val next = TimelineProject.fromTimelines(replacement) ?: return false
    timeline = next
    return true
  }
}
