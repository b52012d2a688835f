package app.playback

import android.graphics.RectF

/**
 * How a clip's frames are shown: the size to decode them at (0 = the source's own size), their rotation and the
 * normalized crop taken from them.
 */
class VideoSizeInfo(val width: Int, val height: Int, val rotationDegrees: Int, val clipCrop: Crop) {
    /** The crop rectangle in 0..1 of the unrotated frame. */
    class Crop(val rect: RectF)
}
