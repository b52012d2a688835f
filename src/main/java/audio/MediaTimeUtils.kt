/*
 * Measures the span of a timestamp sequence; timestamps that do not rise are ignored, and an empty
 * sequence gives 0.
 */
package audio

import kotlin.ranges.coerceAtLeast

object MediaTimeUtils {
    /**
     * 时间跨度为首尾时间戳之差，再加上最后一次递增的步长（近似最后一帧的时长）。
     */
    fun computeTimelineSpanUs(nextTimestampUs: () -> Long?): Long {
        val start = nextTimestampUs() ?: return 0L
        var last = start
        var lastDeltaUs = 0L

        while (true) {
            val current = nextTimestampUs() ?: break
            if (current > last) {
                lastDeltaUs = current - last
                last = current
            }
        }

        // Timestamps 0, 20000, 40000 give 40000 − 0 + 20000 = 60000.
        return (last - start + lastDeltaUs).coerceAtLeast(0L)
    }
}
