/*
 * Turns the contour and highlight layer descriptions into alpha masks for face makeup. process()
 * resolves each layer's model image, either from a per-kind cache keyed by guid or by decoding the
 * models entry at modelIndex and keeping its red channel as an ALPHA_8 bitmap. It then wraps that
 * image and its anchor point in a FaceContourProfile. Both profiles go to the native
 * blendContourProfiles call, whose two output profiles become contourMask and highlightMask. The
 * caches live in the companion object, so instances that share a layer guid reuse the decoded
 * bitmaps.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import app.media3.VenusScope
import app.util.Checks
import com.pf.makeupcam.camera.FaceContourProfile
import java.nio.ByteBuffer

class ContourHighlightProfile(map: Map<String, Any>) :
    Toggleable(map) {

    companion object {
        /**
         * LinkedHashMap keeps insertion order, so keys.first() in the cache helpers is the oldest
         * entry.
         */
        private val contourBitmapCache = LinkedHashMap<String, Bitmap>()
        private val highlightBitmapCache = LinkedHashMap<String, Bitmap>()
    }

    /**
     * Raw encoded image bytes, indexed by each layer's modelIndex; a missing or wrongly typed
     * entry gives an empty list, which skips decoding.
     */
    private val models = map["models"] as? List<ByteArray> ?: emptyList()
    val contourLayer = ColoredModelEffect.fromMap(map["contourLayer"] as? Map<String, Any>)
    val highlightLayer = ColoredModelEffect.fromMap(map["highlightLayer"] as? Map<String, Any>)

    /**
     * Kept between process() calls, so a layer that yields no bitmap leaves the profile built on
     * an earlier call in place.
     */
    private var contourProfile: FaceContourProfile? = null
    private var contourBitmap: Bitmap? = null
    var contourColor = 0
        private set
    private var highlightProfile: FaceContourProfile? = null
    var highlightBitmap: Bitmap? = null
        private set
    var highlightColor = 0
        private set
    var contourRoiStart: Point = Point()
        private set
    var contourMask: Bitmap? = null
        private set
    var highlightRoiStart: Point = Point()
        private set
    var highlightMask: Bitmap? = null
        private set

    // Evicts the oldest entry so that at most two decoded bitmaps stay cached.
    private fun cacheContourBitmap(key: String, bitmap: Bitmap) {
        if (contourBitmapCache.size >= 2) {
            val firstKey = contourBitmapCache.keys.first()
            contourBitmapCache.remove(firstKey)
        }
        contourBitmapCache[key] = bitmap
    }

    /**
     * Same two-entry eviction as the contour cache, applied to the separate highlight map.
     */
    private fun cacheHighlightBitmap(key: String, bitmap: Bitmap) {
        if (highlightBitmapCache.size >= 2) {
            val firstKey = highlightBitmapCache.keys.first()
            highlightBitmapCache.remove(firstKey)
        }
        highlightBitmapCache[key] = bitmap
    }

    /**
     * Packs the red channel into one byte per pixel in row-major order at index y * width + x; a 4
     * x 2 bitmap gives 8 bytes, with pixel (1, 1) at index 5.
     */
    private fun extractRedBytes(bitmap: Bitmap): ByteArray {
        Checks.checkNotNull(bitmap, "bitmap is null!!!")
        val width = bitmap.width
        val height = bitmap.height

        val stride = bitmap.rowBytes
        require(bitmap.config == Bitmap.Config.ARGB_8888 || stride / width == 4) {
            "Unsupported bitmap!!! config=${bitmap.config}, stride=$stride, width=$width"
        }

        val bytes = ByteBuffer.allocate(width * height)
        repeat(height) { y ->
            repeat(width) { x ->
                val pix = bitmap.getPixel(x, y)
                bytes.put(Color.red(pix).toByte())
            }
        }
        return bytes.array()
    }

    /**
     * Reuses the red channel as alpha; the source bitmap is recycled once its bytes are read, so
     * callers must not touch it afterwards.
     */
    private fun toAlpha8Bitmap(bitmap: Bitmap): Bitmap {
        val redBytes = extractRedBytes(bitmap)
        val newBitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ALPHA_8
        )
        bitmap.recycle()
        newBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(redBytes))
        return newBitmap
    }

    /**
     * Copies the raw pixel rows, padding included since the buffer is height * rowBytes, and the
     * start point into a new profile; returns null when either input is null.
     */
    private fun buildProfile(bitmap: Bitmap?, roiStart: Point?): FaceContourProfile? {
        return if (bitmap != null && roiStart != null) {
            FaceContourProfile().apply {
                m_height = bitmap.height
                m_width = bitmap.width
                m_stride = bitmap.rowBytes
                val byteBuffer = ByteBuffer.allocate(m_height * m_stride)
                bitmap.copyPixelsToBuffer(byteBuffer)
                m_data = byteBuffer.array()
                m_roi_start.x = roiStart.x
                m_roi_start.y = roiStart.y
            }
        } else {
            null
        }
    }

    fun process() {
        contourLayer?.apply {
            contourBitmap = contourBitmapCache[guid]
            if (contourBitmap == null && models.isNotEmpty() && modelIndex < models.size) {
                val modelBytes = models[modelIndex]
                val modelBitmap = BitmapFactory.decodeByteArray(modelBytes, 0, modelBytes.size)
                contourBitmap = toAlpha8Bitmap(modelBitmap).also {
                    cacheContourBitmap(guid, it)
                }
            }
            // Only anchor[0] and anchor[1] are read, as x and y; without an anchor the previous
            // start point stays.
            if (anchor.isNotEmpty()) {
                contourRoiStart = Point((anchor[0] as Number).toInt(), (anchor[1] as Number).toInt())
            }
            contourBitmap?.let { contourProfile = buildProfile(it, contourRoiStart) }
            color?.run {
                // Only red, green and blue are used, so Color.rgb yields a fully opaque color.
                contourColor = Color.rgb(red, green, blue)
            }
        }
        highlightLayer?.apply {
            highlightBitmap = highlightBitmapCache[guid]
            if (highlightBitmap == null && models.isNotEmpty() && modelIndex < models.size) {
                val modelBytes = models[modelIndex]
                val modelBitmap = BitmapFactory.decodeByteArray(modelBytes, 0, modelBytes.size)
                highlightBitmap = toAlpha8Bitmap(modelBitmap).also {
                    cacheHighlightBitmap(guid, it)
                }
            }
            if (anchor.isNotEmpty()) {
                highlightRoiStart =
                    Point((anchor[0] as Number).toInt(), (anchor[1] as Number).toInt())
            }
            highlightBitmap?.let { highlightProfile = buildProfile(it, highlightRoiStart) }
            color?.run {
                highlightColor = Color.rgb(red, green, blue)
            }
        }

        val tmp1 = FaceContourProfile()
        val tmp2 = FaceContourProfile()
        // Either profile may still be null here when its layer is absent or no model decoded; tmp1
        // and tmp2 start empty and are read back below as the contour and highlight results.
        VenusScope.current().blendContourProfiles(
            highlightProfile,
            contourProfile,
            tmp1,
            tmp2
        )
        if (tmp1.m_data != null) {
            val byteBuffer = ByteBuffer.wrap(tmp1.m_data)
            contourMask = Bitmap.createBitmap(
                tmp1.m_stride,
                tmp1.m_height,
                Bitmap.Config.ALPHA_8
            ).apply {
                copyPixelsFromBuffer(byteBuffer)
            }
        }

        // The highlight result is used only with data and a positive size; its start point then
        // overwrites highlightRoiStart, so later reads give the blended position.
        if (tmp2.m_data != null && tmp2.m_width > 0 && tmp2.m_height > 0) {
            val resultBuffer = ByteBuffer.wrap(tmp2.m_data)
            highlightMask = Bitmap.createBitmap(
                tmp2.m_width,
                tmp2.m_height,
                Bitmap.Config.ALPHA_8
            ).apply { copyPixelsFromBuffer(resultBuffer) }
            highlightRoiStart.x = tmp2.m_roi_start.x
            highlightRoiStart.y = tmp2.m_roi_start.y
        }
    }
}
