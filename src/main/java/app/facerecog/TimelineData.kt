package app.facerecog

/**
 * Timeline data for tracking temporal ranges
 */
data class TimelineData(
    var start: Double = 0.0,
    var end: Double = 0.0,
    var isClosed: Boolean = false
) {
    fun updateEnd(time: Double) {
        // Start 0.0 means unset, so a real 0.0 start is overwritten.
        if (start == 0.0) {
            start = time
        }
        end = time
    }
}
