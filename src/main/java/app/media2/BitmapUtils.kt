package app.media2

import app.log.Logger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.util.Size

import app.playback.VideoSizeInfo
import app.context.AppContextHolder
import media.MediaMetadataRetrieverUtil

import java.io.BufferedInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 位图工具集合：图片/视频首帧解码、缩放、裁剪旋转与像素格式转换。
 */
object BitmapUtils {
    private val TAG = "BitmapUtils"
    // 共享的解码配置
    val argbOptions = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    /**
     * Decodes into a single-channel alpha bitmap; like argbOptions, this one instance is shared by
     * every caller.
     */
    val alphaOptions = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ALPHA_8
    }

    // bitmap -> rgba array
    /**
     * 将 Bitmap 转为 RGBA 直接缓冲。
     * 非 ARGB_8888 的输入先复制为 ARGB_8888，输出按 (R,G,B,A) 排列。
     */
    fun toByteBuffer(bitmap: Bitmap): ByteBuffer {
        val w = bitmap.width
        val h = bitmap.height
        val src = if (bitmap.config != Bitmap.Config.ARGB_8888) {
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else bitmap
        // getPixels fills packed ARGB ints, one per pixel in row order, and the loop reorders each
        // into R,G,B,A bytes, so a 2x1 bitmap yields an 8-byte buffer.
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)
        val buf = ByteBuffer.allocateDirect(w * h * 4)
        for (p in pixels) {
            val r = (p ushr 16 and 0xFF).toByte()
            val g = (p ushr 8 and 0xFF).toByte()
            val b = (p and 0xFF).toByte()
            val a = (p ushr 24 and 0xFF).toByte()
            buf.put(r)
            buf.put(g)
            buf.put(b)
            buf.put(a)
        }
        // rewind resets the position to zero so the caller reads from the first pixel; the limit
        // stays at capacity.
        buf.rewind()
        return buf
    }

    /**
     * 计算 inSampleSize：取使解码后尺寸仍不小于目标尺寸的最大 2 的幂（至少为 1）。
     */
    fun computeInSampleSize(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        var inSampleSize = 1
        // Doubles while one more halving still keeps both sides at or above the request. Example:
        // 4000x3000 toward 1000x700 goes to 2 (2000x1500), then 4 (1000x750), and stops because
        // 4000/8 = 500 < 1000, returning 4.
        while (srcW / (inSampleSize * 2) >= reqW && srcH / (inSampleSize * 2) >= reqH) {
            inSampleSize *= 2
        }
        return max(1, inSampleSize)
    }

    fun clamp(value: Int, minValue: Int, maxValue: Int): Int {
        // The upper bound is applied first and then the lower one, so if minValue exceeds maxValue
        // the result is minValue.
        return max(minValue, min(value, maxValue))
    }

    /**
     * 创建 Bitmap：自动判断视频/图片；视频取首帧，图片按需缩放。
     */
    fun createBitmap2(context: Context?, mediaPath: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        if (context == null || TextUtils.isEmpty(mediaPath)) return null
        return try {
            // The video check is made on the raw path string. Any Throwable from either branch,
            // including errors such as out-of-memory, is logged and turned into null.
            if (MediaMetadataRetrieverUtil.isVideo(mediaPath)) {
                createVideoThumbnail(context, mediaPath, dstWidth, dstHeight)
            } else {
                decodeSampled(context, mediaPath, dstWidth, dstHeight)
            }
        } catch (e: Throwable) {
            Logger.error(TAG, "createBitmap fail. mediaPath:" + mediaPath, e);
            null
        }
    }

    /**
     * 解码图片：先测尺寸，再用 inSampleSize + 精确缩放兜底。
     */
    fun decodeSampled(context: Context, path: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        // With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and returns
        // no bitmap, so the call below is made just for those fields.
        val bounds = BitmapFactory.Options().apply { this.inJustDecodeBounds = true }

        // 解码bounds，用于计算缩放比
        decodeFromUri(context, path, bounds)

        // If decoding fails, the bounds stay non-positive, so an unreadable image returns null
        // before any full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // 目标尺寸：只给一边时按原图比例推算另一边，都没给则用原图尺寸
        val (reqW, reqH) = computeTargetSize(bounds.outWidth, bounds.outHeight, dstWidth, dstHeight)

        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // Sampling shrinks only by powers of two and stays at or above the target, so the
            // decoded bitmap is usually still larger and scaleBitmap does the exact resize.
            this.inSampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH)
        }
        val decoded = decodeFromUri(context, path, options) ?: return null
        // final exact scale
        return scaleBitmap(decoded, reqW, reqH)
    }

    /**
     * 解码视频首帧图：按目标尺寸请求，必要时再精确缩放。
     */
    fun createVideoThumbnail(context: Context, path: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            setRetrieverSource(context, mmr, path)
            // getScaledFrameAtTime needs both sides positive and keeps the frame's aspect ratio
            // inside that box, so its result can still differ from dstWidth x dstHeight and is
            // stretched exactly below.
            val bmp = (if (dstWidth > 0 && dstHeight > 0) {
                mmr.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, dstWidth, dstHeight)
            } else {
                mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }) ?: return null
            // If only one side was requested, the other follows the frame's own ratio; if none was
            // requested, the frame keeps its size and scaleBitmap returns it as is.
            val (reqW, reqH) = computeTargetSize(bmp.width, bmp.height, dstWidth, dstHeight)
            scaleBitmap(bmp, reqW, reqH)
        } catch (_: Exception) {
            null
        } finally {
            try {
                // finally runs on every path, including the early null return, and a failure in
                // release is swallowed so it cannot replace the result.
                mmr.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 依据裁剪区域与旋转角裁剪、旋转并缩放图片到输出尺寸。
     */
    fun transformBitmap(src: Bitmap, videoSizeInfo: VideoSizeInfo?, outputSize: Size): Bitmap {
        try {
            // mod(360) keeps the angle in 0..359, so -90 becomes 270 and 450 becomes 90.
            val rotationDegrees = (videoSizeInfo?.rotationDegrees ?: 0).mod(360)
            val normalizedRect: RectF
            if (videoSizeInfo == null) {
                normalizedRect = RectF(0f, 0f, 1f, 1f)
            } else {
                val clipRect = videoSizeInfo.clipCrop.rect
                // The normalized clip rect is mapped into the unrotated source. With 90,
                // (0.1,0.2,0.5,0.6) becomes (0.2,0.5,0.6,0.9). Angles that are not multiples of 90
                // use the rect unchanged.
                normalizedRect = when (rotationDegrees) {
                    90 -> RectF(
                        clipRect.top,
                        1f - clipRect.right,
                        clipRect.bottom,
                        1f - clipRect.left
                    )

                    // 180 mirrors both axes: (0.1,0.2,0.5,0.6) becomes (0.5,0.4,0.9,0.8).
                    180 -> RectF(
                        1f - clipRect.right,
                        1f - clipRect.bottom,
                        1f - clipRect.left,
                        1f - clipRect.top
                    )

                    // 270 maps (0.1,0.2,0.5,0.6) to (0.4,0.1,0.8,0.5).
                    270 -> RectF(
                        1f - clipRect.bottom,
                        clipRect.left,
                        1f - clipRect.top,
                        clipRect.right
                    )

                    else -> RectF(clipRect)
                }
            }

            // Fractions are truncated to pixel edges. Left and top stay inside the image, and
            // right and bottom stay at least one pixel past them, so the crop is at least 1x1. For
            // a 1000x800 source, (0.25,0.5,0.75,1.0) gives x 250..750 and y 400..800, a 500x400
            // crop.
            val cropLeft = clamp((normalizedRect.left * src.width).toInt(), 0, src.width - 1)
            val cropTop = clamp((normalizedRect.top * src.height).toInt(), 0, src.height - 1)
            val cropRight = clamp((normalizedRect.right * src.width).toInt(), cropLeft + 1, src.width)
            val cropBottom = clamp((normalizedRect.bottom * src.height).toInt(), cropTop + 1, src.height)

            val cropWidth = cropRight - cropLeft
            val cropHeight = cropBottom - cropTop

            val needCrop = !(cropLeft == 0 && cropTop == 0 && cropWidth == src.width && cropHeight == src.height)
            // A 90 or 270 rotation swaps the sides, so that 500x400 crop counts as 400x500 when
            // compared with outputSize.
            val rotationWidth = if (rotationDegrees == 90 || rotationDegrees == 270) cropHeight else cropWidth
            val rotationHeight = if (rotationDegrees == 90 || rotationDegrees == 270) cropWidth else cropHeight
            val needRotate = rotationDegrees != 0
            val needScale = rotationWidth != outputSize.width || rotationHeight != outputSize.height

            // If no step is needed, the caller's own bitmap comes back rather than a copy.
            if (!needCrop && !needRotate && !needScale) {
                return src
            }

            var result = src
            if (needCrop) {
                result = Bitmap.createBitmap(result, cropLeft, cropTop, cropWidth, cropHeight)
            }

            if (needRotate) {
                val matrix = Matrix().apply {
                    // createBitmap with this matrix fits the rotated bounds into a new bitmap
                    // starting at 0,0, so 90 and 270 swap its width and height.
                    postRotate(rotationDegrees.toFloat())
                }
                val rotated = Bitmap.createBitmap(
                    result,
                    0,
                    0,
                    result.width,
                    result.height,
                    matrix,
                    true
                )
                // A bitmap produced by the crop step is recycled once it is replaced, but the
                // caller's src is never recycled here.
                if (rotated != result && result !== src) {
                    result.recycle()
                }
                result = rotated
            }

            if (needScale) {
                // The bitmap is stretched to outputSize exactly; the aspect ratio is not
                // preserved.
                val scaled = Bitmap.createScaledBitmap(result, outputSize.width, outputSize.height, true)
                if (scaled != result && result !== src) {
                    result.recycle()
                }
                result = scaled
            }

            return result
        } catch (e: Exception) {
            Logger.warn(TAG, "crop and scale bitmap failed: " + e.localizedMessage)
            // If any step throws, the untransformed source is returned instead of propagating the
            // exception.
            return src
        }
    }

    /**
     * 统一从 uri/path 解码 Bitmap，兼容 assets:// content:// file:// 与裸路径。
     */
    fun decodeFromUri(context: Context, uri: String, options: BitmapFactory.Options): Bitmap? {
        // Prefixes are checked in order, and a uri without a known prefix is treated as a plain
        // file path.
        if (uri.startsWith("assets://")) {
            val assetsPath = uri.substring("assets://".length)
            // use is inline, so the stream is still closed even though return leaves from inside
            // the lambda.
            context.assets.open(assetsPath).buffered().use {
                return BitmapFactory.decodeStream(it, null, options)
            }
        }
        if (uri.startsWith("content://")) {
            // openInputStream can return null, which becomes a null result, just as a failed
            // decode does.
            context.contentResolver.openInputStream(Uri.parse(uri))?.buffered()?.use {
                return BitmapFactory.decodeStream(it, null, options)
            } ?: return null
        }
        if (uri.startsWith("file://")) {
            val filePath = uri.substring("file://".length)
            return BitmapFactory.decodeFile(filePath, options)
        }
        return BitmapFactory.decodeFile(uri, options)
    }

    /**
     * 从文件或 assets 路径加载 Bitmap；context 为空时使用应用上下文。
     */
    fun loadBitmap(context: Context?, resourceUri: String?): Bitmap? {
        // With no context given, this falls back to AppContextHolder, and the !! throws if that
        // also yields null.
        val appContext = (context ?: AppContextHolder.get())!!
        return decodeBitmapSafely(appContext, resourceUri, argbOptions)
    }

    /**
     * 安全解码：支持 assets 路径，IO 异常记录并返还 null，避免崩溃。
     */
    fun decodeBitmapSafely(context: Context, fileName: String?, options: BitmapFactory.Options): Bitmap? {
        var bmp: Bitmap? = null
        if (fileName == null) return bmp

        try {
            if (fileName.indexOf("assets://") == 0) {
                fileName.substring("assets://".length).let {
                    context.assets.open(it)
                }.buffered().use {
                    bmp = BitmapFactory.decodeStream(it, null, options)
                }
            } else {
                bmp = BitmapFactory.decodeFile(fileName, options)
            }
        } catch (e: IOException) {
            Logger.warn(TAG, "", e)
        }
        return bmp
    }

    /**
     * 根据目标宽高或原图比例，得出最终输出尺寸（保证 >=1）。
     */
    fun computeTargetSize(srcW: Int, srcH: Int, dstW: Int, dstH: Int): IntArray {
        var reqW = srcW
        var reqH = srcH
        // Examples for a 1920x1080 source: dstW 0 with dstH 540 gives 960x540, dstW 480 with dstH
        // 0 gives 480x270, and both non-positive keeps 1920x1080.
        if (dstW > 0 || dstH > 0) {
            if (dstW <= 0) {
                reqW = max(1, (dstH * (srcW.toFloat() / srcH)).roundToInt())
                reqH = dstH
            } else if (dstH <= 0) {
                reqW = dstW
                reqH = max(1, (dstW * (srcH.toFloat() / srcW)).roundToInt())
            } else {
                reqW = dstW
                reqH = dstH
            }
        }
        // The final clamp keeps both sides at least 1, even when a source side is non-positive and
        // no target is given.
        reqW = max(1, reqW)
        reqH = max(1, reqH)
        return intArrayOf(reqW, reqH)
    }

    /**
     * 若尺寸不同则缩放，使用滤波以提升质量。
     */
    fun scaleBitmap(src: Bitmap, dstW: Int, dstH: Int): Bitmap {
        if (src.width == dstW && src.height == dstH) return src
        val scaled = Bitmap.createScaledBitmap(src, dstW, dstH, true)
        // The input is recycled once a new bitmap replaces it, so callers must use only the
        // returned bitmap afterwards.
        if (scaled != src) {
            src.recycle()
        }
        return scaled
    }

    /**
     * 根据 uri 前缀配置 MMR 数据源，兼容 assets / file / content / raw path。
     */
    fun setRetrieverSource(context: Context, mmr: MediaMetadataRetriever, uri: String) {
        when {
            uri.startsWith("assets://") -> {
                val assetsPath = uri.substring("assets://".length)
                // openFd requires the asset to be stored uncompressed. The offset and length
                // locate the asset inside the package, and the descriptor is closed after
                // setDataSource.
                context.assets.openFd(assetsPath).use { afd ->
                    mmr.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
            }
            uri.startsWith("/") -> mmr.setDataSource(uri)
            uri.startsWith("file://") -> mmr.setDataSource(uri.substring("file://".length))
            uri.startsWith("content://") -> mmr.setDataSource(context, Uri.parse(uri))
            else -> mmr.setDataSource(uri, HashMap())
        }
    }
}
