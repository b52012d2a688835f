/*
 * Holds an immutable snapshot of the timeline's enable flags, clip modes and effects. The
 * constructor copies each map, so later changes to the caller's maps are not seen. Any id without
 * an entry counts as enabled.
 */
package app.layer2

class TimelineState(
    trackEnabled: Map<String, Boolean> = emptyMap(),
    clipEnabled: Map<String, Boolean> = emptyMap(),
    val intent: PlaybackIntent = PlaybackIntent.PLAYBACK,
    clipModes: Map<String, ClipMode> = emptyMap(),
    workingEffects: Map<String, WorkingEffect> = emptyMap()
) {
    private val trackEnabled = trackEnabled.toMap()
    private val clipEnabled = clipEnabled.toMap()
    val clipModes: Map<String, ClipMode> = clipModes.toMap()
    val workingEffects: Map<String, WorkingEffect> = workingEffects.toMap()

    /**
     * With an empty map, isTrackEnabled("t1") returns true. Only an explicit false entry disables
     * a track.
     */
    fun isTrackEnabled(trackId: String): Boolean = trackEnabled[trackId] ?: true

    fun isClipEnabled(clipId: String): Boolean = clipEnabled[clipId] ?: true

    companion object {
        val default: TimelineState = TimelineState()
    }
}
