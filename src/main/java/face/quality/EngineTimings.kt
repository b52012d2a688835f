/*
 * Adds engine times and counts into running totals until reset. reset logs one summary line and
 * then zeroes every total. None of the fields or methods are synchronized.
 */
package face.quality

import android.util.Log
import java.util.Locale

/** Running totals of the engine's detect, extract and compare times (ms), logged on reset. */
class EngineTimings {
    private var detectMs = 0.0
    private var detectCount = 0
    private var extractMs = 0.0
    private var extractedFaces = 0
    private var compareMs = 0.0
    private var compareCount = 0

    fun recordDetectTime(ms: Double) {
        detectMs += ms
        detectCount++
    }

    /**
     * The extract time is paired with a face count rather than a call count.
     */
    fun recordExtractTime(ms: Double, faceCount: Int) {
        extractMs += ms
        extractedFaces += faceCount
    }

    fun recordCompareTime(ms: Double) {
        compareMs += ms
        compareCount++
    }

    fun reset() {
        // Nothing is logged when no detect or compare time was recorded, even if extract times
        // were. The totals are still cleared.
        if (detectCount > 0 || compareCount > 0) {
            Log.d("PathCurve", String.format(Locale.US, "detect %.1f ms / %d frames, extract %.1f ms / %d faces, compare %.1f ms / %d",
                detectMs, detectCount, extractMs, extractedFaces, compareMs, compareCount))
        }
        detectMs = 0.0; detectCount = 0; extractMs = 0.0; extractedFaces = 0; compareMs = 0.0; compareCount = 0
    }
}
