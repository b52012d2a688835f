package app.clip

/**
 * An immutable description of a single clip on the timeline.
 *
 * Each clip is flattened to a positional list for the platform channel
 * and rebuilt from one with [fromList].
 */
data class VideoClip(
    val sourceType: String,
    val source: String,
    val start: Double,
    val duration: Double,
    val crop: ClipCrop,
    val maskSource: String?,
    val reversed: Boolean?,
    val originalSourceType: String?,
    val originalSource: String?,
) {
    /**
     * Element order is the wire format, and fromList reads by these same indexes, so reordering or
     * inserting a field means changing both together.
     */
    fun toList(): List<Any?> = listOf(
        sourceType, source, start, duration, crop, maskSource,
        reversed, originalSourceType, originalSource,
    )

    override fun equals(other: Any?): Boolean {
        if (other !is VideoClip) {
            return false
        }
        if (this === other) {
            return true
        }
        // Equality compares the flattened lists element by element, so two clips with equal field
        // values are equal.
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()

    companion object {
        // Throws if the list has fewer than nine entries or an element has the wrong type; start
        // and duration must arrive as Double.
        fun fromList(list: List<Any?>): VideoClip = VideoClip(
            sourceType = list[0] as String,
            source = list[1] as String,
            start = list[2] as Double,
            duration = list[3] as Double,
            crop = list[4] as ClipCrop,
            maskSource = list[5] as String?,
            reversed = list[6] as Boolean?,
            originalSourceType = list[7] as String?,
            originalSource = list[8] as String?,
        )
    }
}
