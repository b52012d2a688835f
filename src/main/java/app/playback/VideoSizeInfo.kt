package app.playback

import android.graphics.RectF

/** How a clip's frames are shown: their rotation and the normalized crop taken from them. */
class VideoSizeInfo(val rotationDegrees: Int, val clipCrop: Crop) {
    /** The crop rectangle in 0..1 of the unrotated frame. */
    class Crop(val rect: RectF)
}
