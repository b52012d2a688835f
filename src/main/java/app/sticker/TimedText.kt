package app.sticker

import java.util.concurrent.TimeUnit

/**
 * Represents a text element with duration in the timeline.
 *
 * @property text The text content.
 * @property startSec Start time in seconds on the timeline.
 * @property endSec End time in seconds on the timeline.
 */
class TimedText(
    val text: String, val startSec: Double, val endSec: Double
) {
    val startUs: Long
    val endUs: Long

    /**
     * Seconds become whole microseconds, truncated toward zero: 1.5 becomes 1_500_000.
     */
    init {
        val unit = TimeUnit.SECONDS
        startUs = (startSec * unit.toMicros(1)).toLong()
        endUs = (endSec * unit.toMicros(1)).toLong()
    }
}
