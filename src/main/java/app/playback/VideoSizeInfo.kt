package app.playback

import android.graphics.RectF
import app.audio.FrameCrop

/**
 * How a clip's frames are decoded and shown: the source size and rotation, the crop taken from
 * them (in pixels of the frame scaled to maxShortSide, and normalized in clipCrop), and the size
 * decoded frames are delivered at.
 */
class VideoSizeInfo(
    @JvmField var width: Int = 0,
    @JvmField var height: Int = 0,
    val rotationDegrees: Int = 0,
    val clipCrop: Crop = Crop(),
) {
    /** The crop rectangle in 0..1 of the unrotated frame. */
    class Crop(val rect: RectF = RectF(0f, 0f, 1f, 1f))

    @JvmField var rotation = rotationDegrees
    @JvmField var flipped = false
    @JvmField var cropX = 0
    @JvmField var cropY = 0
    @JvmField var maxShortSide = Int.MAX_VALUE
    @JvmField var srcWidth = 0
    @JvmField var srcHeight = 0
    @JvmField var outWidth = 0
    @JvmField var outHeight = 0
    @JvmField var previewWidth = 0
    @JvmField var previewHeight = 0
    @JvmField var processMode = 0
    @JvmField var highBandwidthSeek = false
    /** A crop given in another frame's pixels: offset and size of the crop in sourceWidth x sourceHeight. */
    @JvmField var sourceWidth = 0
    @JvmField var sourceHeight = 0
    @JvmField var offsetX = 0
    @JvmField var offsetY = 0
    @JvmField var crop: FrameCrop? = null
    @JvmField var overrideFrame: FrameCrop? = null

    class Builder {
        private var width = 0
        private var height = 0
        private var cropWidth = 0
        private var cropHeight = 0
        private var cropX = 0
        private var cropY = 0
        private var maxSize = 0
        private var rotation = 0
        private var flipped = false

        fun width(v: Int) = apply { width = v }
        fun height(v: Int) = apply { height = v }
        fun cropWidth(v: Int) = apply { cropWidth = v }
        fun cropHeight(v: Int) = apply { cropHeight = v }
        fun cropX(v: Int) = apply { cropX = v }
        fun cropY(v: Int) = apply { cropY = v }
        fun maxSize(v: Int) = apply { maxSize = v }
        fun rotation(v: Int) = apply { rotation = v }
        fun flipped(v: Boolean) = apply { flipped = v }

        /** Without a crop the whole frame is delivered; the normalized crop is taken in the scaled frame. */
        fun build(): VideoSizeInfo {
            val shortSide = if (maxSize > 0) maxSize else Int.MAX_VALUE
            val scale = if (width > 0 && height > 0) {
                minOf(1f, shortSide.toFloat() / minOf(width, height))
            } else 1f
            val scaledW = width * scale
            val scaledH = height * scale
            val hasCrop = cropWidth > 0 && cropHeight > 0
            val rect = if (hasCrop && scaledW > 0 && scaledH > 0) {
                RectF(cropX / scaledW, cropY / scaledH,
                    minOf(1f, (cropX + cropWidth) / scaledW), minOf(1f, (cropY + cropHeight) / scaledH))
            } else RectF(0f, 0f, 1f, 1f)
            val info = VideoSizeInfo(width, height, rotation, Crop(rect))
            info.flipped = flipped
            info.cropX = if (hasCrop) cropX else 0
            info.cropY = if (hasCrop) cropY else 0
            info.maxShortSide = shortSide
            info.srcWidth = width
            info.srcHeight = height
            info.outWidth = if (hasCrop) cropWidth else scaledW.toInt() / 2 * 2
            info.outHeight = if (hasCrop) cropHeight else scaledH.toInt() / 2 * 2
            info.previewWidth = info.outWidth
            info.previewHeight = info.outHeight
            return info
        }
    }
}
