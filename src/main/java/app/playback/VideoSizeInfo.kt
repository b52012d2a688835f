package app.playback

import android.graphics.RectF

/**
 * How a clip's frames are shown: the size to decode them at (0 = the source's own size), their rotation in degrees and
 * the normalized crop taken from them.
 */
class VideoSizeInfo(val width: Int = 0, val height: Int = 0, val rotationDegrees: Int = 0, val clipCrop: Crop = Crop()) {
    /** The crop rectangle in 0..1 of the unrotated frame. */
    class Crop(val rect: RectF = RectF(0f, 0f, 1f, 1f))
}
