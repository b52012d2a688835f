package app.layer2

/** A clip's place on the timeline in microseconds, with its speed and audio flags (RenderConversions.toClipTiming). */
data class ClipTiming(
    val startUs: Long,
    val endUs: Long,
    val fullEndUs: Long,
    val speed: Float,
    val mute: Boolean,
    val fadeInUs: Long,
    val fadeOutUs: Long,
)
