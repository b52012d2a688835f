package app.layer2

/** A part of a media item to play, in microseconds; off until enabled. */
class TrimRange(
    @JvmField var enabled: Boolean = false,
    @JvmField var start: Long = 0L,
    @JvmField var end: Long = 0L,
)
