package app.playback

import android.graphics.RectF

/** How a clip's frames are shown: the rotation in degrees and the crop of the source, normalized to 0..1. */
class VideoSizeInfo(val rotationDegrees: Int = 0, val clipCrop: Crop = Crop()) {
    class Crop(val rect: RectF = RectF(0f, 0f, 1f, 1f))
}
