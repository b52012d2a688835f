package app.facerecog

/**
 * Timeline data for tracking temporal ranges
 */
data class TimelineData(
    var start: Double? = null,
    var end: Double = 0.0,
    var isClosed: Boolean = false
) {
    fun updateEnd(time: Double) {
        if (start == null) {
            start = time
        }
        end = time
    }
}
