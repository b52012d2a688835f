/*
 * Builds the render plan for one presentation time. Each track that has video and is enabled adds
 * at most one layer: its first enabled clip that is active then. Layers are sorted by start time,
 * and one profile snapshot is taken for all of their ids. The earliest layer draws the canvas
 * background, and when paused, clips in effect-editing mode move to a separate list.
 */
package app.layer2

import app.clip.ClipInfo

class TimelineSnapshotBuilder {
    companion object {
        /**
         * Default snapshot source that ignores the ids and always returns ProfileSnapshot.DEFAULT.
         */
        private object EmptySnapshotFunction : (Collection<String>) -> ProfileSnapshot {
            override fun invoke(clipIds: Collection<String>): ProfileSnapshot = ProfileSnapshot.DEFAULT
        }
    }

    fun buildSnapshot(
        project: TimelineProject,
        presentationTimeUs: Long,
        state: TimelineState = TimelineState.default,
        profileSnapshot: (Collection<String>) -> ProfileSnapshot = EmptySnapshotFunction
    ): FrameRenderPlan {
        val activeContexts = project.tracks.mapNotNull { track ->
            if (!track.capabilities.hasVideo || !state.isTrackEnabled(track.trackId.value)) return@mapNotNull null
            // firstOrNull keeps only the first matching clip, so overlapping clips on one track
            // never add a second layer.
            track.clips.mapIndexedNotNull { index, clip ->
                if (!state.isClipEnabled(clip.uuid)) return@mapIndexedNotNull null
                val isLastClip = index == track.clips.lastIndex
                if (!isClipActive(clip, presentationTimeUs, isLastClip)) return@mapIndexedNotNull null

                val timing = RenderConversions.toClipTiming(clip)
                ClipRenderContext(
                    clipId = clip.uuid,
                    trackId = track.trackId.value,
                    trackRole = track.role.value,
                    trackType = track.trackType,
                    trackIndex = track.zOrder,
                    clipIndex = index,
                    startTimeUs = timing.startUs,
                    endTimeUs = timing.endUs,
                    transitionPhase = resolveTransition(clip, presentationTimeUs, timing),
                    clipMode = state.clipModes[clip.uuid] ?: ClipMode.TIMELINE,
                    workingEffect = state.workingEffects[clip.uuid] ?: WorkingEffect.NONE,
                    drawCanvasBackground = false,
                    profileGeneration = ProfileRenderGeneration(),
                )
            }.firstOrNull()
        }.sortedWith(ClipOrderComparator())
        // A single call for the sorted ids, so all layers of the frame read the same capture.
        val profileGenerations = profileSnapshot(activeContexts.map { it.clipId })
        // After sorting, index 0 is the clip that starts earliest, and only it draws the canvas
        // background.
        val contexts = activeContexts.mapIndexed { index, context ->
            context.copy(
                drawCanvasBackground = index == 0,
                profileGeneration = profileGenerations.getClipGeneration(context.clipId),
            )
        }

        // Playback and export render every context as a regular layer. Paused splits them, keeping
        // order, with WORKING_EFFECT_EDITING clips going to effectEditingLayers.
        val (profileContexts, effectPreviewContexts) = when (state.intent) {
            PlaybackIntent.PLAYBACK, PlaybackIntent.EXPORT -> contexts to emptyList()
            PlaybackIntent.PAUSED -> contexts.partition {
                it.clipMode != ClipMode.WORKING_EFFECT_EDITING
            }
        }

        return FrameRenderPlan(
            presentationTimeUs = presentationTimeUs,
            intent = state.intent,
            layers = profileContexts.toList(),
            effectEditingLayers = effectPreviewContexts.toList(),
            profileSnapshot = profileGenerations,
        )
    }

    // The last clip of a track also stays active at its exact end time.
    fun isClipActive(clip: ClipInfo, timeUs: Long, isLastClip: Boolean): Boolean {
        val timing = RenderConversions.toClipTiming(clip)
        // Start is inclusive and end exclusive: a clip spanning 0 to 1_000_000 is active at 0 but
        // not at 1_000_000.
        return timeUs >= timing.startUs && (timeUs < timing.endUs || (isLastClip && timeUs == timing.endUs))
    }

    /**
     * Negative seconds clamp to 0, and the fraction is truncated: 1.5 gives 1_500_000.
     */
    fun toMicros(seconds: Double): Long = (seconds.coerceAtLeast(0.0) * 1_000_000L).toLong()

    /**
     * Both transition lengths are clamped to the clip length. For a clip from 0 to 2_000_000 with
     * 0.5 s transitions, the opening runs before 500_000 and the ending from 1_500_000.
     * Transitions longer than half the clip overlap and give OPENING_AND_ENDING. A missing or zero
     * duration never matches.
     */
    fun resolveTransition(clip: ClipInfo, timeUs: Long, timing: ClipTiming): TransitionPhase {
        val duration = (timing.endUs - timing.startUs).coerceAtLeast(0L)
        val opening = clip.transitionOpen?.duration?.let { toMicros(it).coerceIn(0L, duration) } ?: 0L
        val ending = clip.transitionEnd?.duration?.let { toMicros(it).coerceIn(0L, duration) } ?: 0L
        val inOpening = opening > 0 && timeUs < timing.startUs + opening
        val inEnding = ending > 0 && timeUs >= timing.endUs - ending
        return when {
            inOpening && inEnding -> TransitionPhase.OPENING_AND_ENDING
            inOpening -> TransitionPhase.OPENING
            inEnding -> TransitionPhase.ENDING
            else -> TransitionPhase.NONE
        }
    }

    /**
     * Orders by start time alone; sortedWith is stable, so ties keep track order.
     */
    private class ClipOrderComparator : Comparator<ClipRenderContext> {
        override fun compare(a: ClipRenderContext, b: ClipRenderContext): Int {
            return compareValues(a.startTimeUs, b.startTimeUs)
        }
    }
}
