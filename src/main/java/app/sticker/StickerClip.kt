/*
 * Holds a sticker's time window, converting start and end seconds to truncated whole microseconds.
 */
package app.sticker

import java.util.concurrent.TimeUnit

class StickerClip(val path: String, val startSeconds: Double, val endSeconds: Double) {
    val startMicros: Long = (startSeconds * TimeUnit.SECONDS.toMicros(1)).toLong()
    val endMicros: Long = (endSeconds * TimeUnit.SECONDS.toMicros(1)).toLong()
}
