/*
 * Immutable description of one clip to render: its track placement, time span in microseconds,
 * transition, mode, effect and profile generation.
 */
package app.layer2

import app.clip.TrackType

data class ClipRenderContext(
    val clipId: String,
    val trackId: String,
    val trackRole: String,
    val trackType: TrackType,
    val trackIndex: Int,
    val clipIndex: Int,
    val startTimeUs: Long,
    val endTimeUs: Long,
    val transitionPhase: TransitionPhase,
    val clipMode: ClipMode,
    val workingEffect: WorkingEffect,
    val drawCanvasBackground: Boolean,
    val profileGeneration: ProfileRenderGeneration,
)
