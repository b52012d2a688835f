/*
 * Converts timeline values in seconds, degrees and radians into microsecond timings, rotation
 * codes, ratios and effect tag pairs for rendering.
 */
package app.layer2

import app.clip.ClipInfo

object RenderConversions {

    fun secondsToMicros(seconds: Double?): Long =
        ((seconds ?: 0.0).coerceAtLeast(0.0) * 1_000_000L).toLong()

    // Only quarter turns are kept; mirroring adds 2 to the result.
    fun normalizeRotation(rotationDegrees: Long, hasMirror: Boolean): Int {
        // Negative angles are folded into 0..359: -90 becomes 270, and with mirroring the result
        // is 272. An angle of 45 gives 0.
        val rotation = ((rotationDegrees % 360L) + 360L) % 360L
        val quarterTurn = if (rotation % 90L == 0L) rotation else 0L
        return quarterTurn.toInt() + if (hasMirror) 2 else 0
    }

    /**
     * Each part is truncated on its own, so 1 radian (57.29 degrees) plus 10 gives 67.
     */
    fun toDegreesOffset(angleRadians: Double?, angleDegrees: Long?): Int =
        Math.toDegrees(angleRadians ?: 0.0).toInt() + (angleDegrees ?: 0L).toInt()

    fun progressRatio(current: Double, total: Double): Float =
        if (total <= 0.0) 0f else (current / total).coerceIn(0.0, 1.0).toFloat()

    fun toClipTiming(clip: ClipInfo): ClipTiming {
        // Speed is floored at 0.0001. endUs scales the duration by speed and fullEndUs does not:
        // start 1.5, duration 2 and speed 0.5 give 1500000, 2500000 and 3500000.
        val speed = clip.speed.coerceAtLeast(0.0001)
        val startUs = (clip.start * 1_000_000L).toLong()
        return ClipTiming(
            startUs = startUs,
            endUs = startUs + (clip.duration * speed * 1_000_000L).toLong(),
            fullEndUs = startUs + (clip.duration * 1_000_000L).toLong(),
            speed = speed.toFloat(),
            mute = clip.mute == true,
            fadeInUs = ((clip.audioFadeIn ?: 0.0) * 1_000_000L).toLong(),
            fadeOutUs = ((clip.audioFadeOut ?: 0.0) * 1_000_000L).toLong(),
        )
    }

    fun buildEffectTags(
        type: String,
        style: String,
        subtype: String?,
    ): List<Pair<String, String>> = buildList {
        // distinct drops repeats: with type "Transition" the second and third pairs are equal, so
        // only one is kept.
        if (!subtype.isNullOrBlank()) add(style to subtype)
        add(type to style)
        add("Transition" to style)
    }.distinct()
}
