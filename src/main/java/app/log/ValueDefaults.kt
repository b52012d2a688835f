package app.log

/**
 * Unboxes a value read from a parameter map, where an absent entry (null) counts as zero or false.
 */
object ValueDefaults {
    @JvmStatic
    fun longOrDefault(value: Long?): Long = value ?: 0L

    @JvmStatic
    fun intOrDefault(value: Int?): Int = value ?: 0

    @JvmStatic
    fun floatOrDefault(value: Float?): Float = value ?: 0f

    @JvmStatic
    fun booleanOrDefault(value: Boolean?): Boolean = value ?: false
}
