/*
 * Finds the clips whose crop changed between two project versions, per track, and the tracks that
 * contain any such clip.
 */
package app.layer2

object ProjectDiff {

    fun changedTrackIds(before: Project, after: Project): List<String> =
        after.tracks.map { it.trackId.value }.filter { trackId ->
            changedClipIds(before, after, trackId).isNotEmpty()
        }

    /**
     * Only clips whose uuid exists in both versions count. Added clips, missing tracks and tracks
     * without crop support yield nothing. Crop is read from the video clip first, otherwise from
     * the image clip.
     */
    fun changedClipIds(before: Project, after: Project, trackId: String): Set<String> {
        val beforeTrack = before.tracks.firstOrNull { it.trackId.value == trackId } ?: return emptySet()
        val afterTrack = after.tracks.firstOrNull { it.trackId.value == trackId } ?: return emptySet()
        if (!afterTrack.capabilities.supportsCrop) return emptySet()

        val beforeClipsById = beforeTrack.clips.associateBy { it.uuid }
        return afterTrack.clips.filter { afterClip ->
            val beforeClip = beforeClipsById[afterClip.uuid] ?: return@filter false
            (beforeClip.videoClip?.crop ?: beforeClip.imageClip?.crop) !=
                (afterClip.videoClip?.crop ?: afterClip.imageClip?.crop)
        }.mapTo(linkedSetOf()) { it.uuid }
    }
}
