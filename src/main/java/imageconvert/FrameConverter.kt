/*
 * Turns a YUV_420_888 camera or decoder Image into a pooled RGBA byte array for the face
 * recognition engine. convert first copies the cropped planes into the reusable I420 frame,
 * choosing among a direct JNI conversion, a JNI conversion from compacted arrays, and a row-by-row
 * Kotlin copy. It then scales that frame to frameSize as RGBA through YuvUtil. The RGBA arrays
 * come from ImageBufferPool, so callers must hand each one back through releaseBuffer. The
 * instance keeps scratch arrays and the detected chroma layout between frames, so it must not be
 * shared by threads converting at the same time.
 */
package imageconvert

import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import app.log.Logger
import mask.YuvFormat.ChromaLayout
import app.mask.I420Frame
import com.libyuv.util.YuvUtil
import com.mt.facerecognition.engine.FaceRecognitionManager
import java.nio.ByteBuffer

/**
 * width and height must equal the crop size of every Image passed to convert, because
 * copyImageToI420 requires that match. frameSize sets the RGBA output size.
 */
class FrameConverter(
    width: Int,
    height: Int,
    private val frameSize: Size,
    private val rotation: Int
) {

    /**
     * Hands out the RGBA arrays that convert returns, each sized frameSize.width *
     * frameSize.height * 4.
     */
    private val bufferPool = ImageBufferPool(frameSize.width, frameSize.height)
    /**
     * yBuffer, uBuffer, vBuffer and packedBuffer are scratch arrays for the second conversion
     * path. They are reallocated only when the frame size changes.
     */
    private var yBuffer: ByteArray? = null
    private var uBuffer: ByteArray? = null
    private var vBuffer: ByteArray? = null
    private var packedBuffer: ByteArray? = null
    /**
     * Last chroma layout seen. The interleaved branches detect it only while it is null, so a
     * value set by an earlier frame, including PLANAR, is reused.
     */
    private var chromaLayout: ChromaLayout? = null
    /**
     * Passed to the scaling JNI call as its strategy argument. Nothing shown here changes it from
     * 0.
     */
    private var strategy = 0

    /**
     * For 640x480 this gives a 307200-byte Y plane and two 76800-byte chroma planes. With odd
     * sizes, integer division drops the remainder.
     */
    private val i420Buffer = run {
        val ySize = width * height
        val uvSize = ySize / 4
        I420Frame(
            ByteArray(ySize),
            ByteArray(uvSize),
            ByteArray(uvSize),
            width,
            height
        )
    }
    private val rgbaBuffer = ByteArray(frameSize.width * frameSize.height * 4)

    /**
     * Each call takes a fresh array from the pool, so frames already returned to the caller are
     * not overwritten. The row stride reported to the engine is width * 4 bytes.
     */
    fun convert(image: Image): FaceRecognitionManager.ImageBuffer {
        val rgbaData = bufferPool.acquire()
        copyImageToI420(image, i420Buffer, rotation)
        scaleToRgba(i420Buffer, rgbaData, frameSize.width, frameSize.height, rotation)
        return FaceRecognitionManager.ImageBuffer(rgbaData, frameSize.width, frameSize.height, frameSize.width * 4)
    }

    /** 启发式推断 UV plane 实际排列：比较偶数列和奇数列的平均偏离 128 程度（见 [ChromaLayout]）。 */
    fun detectChromaLayout(
        buffer: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        top: Int,
        left: Int
    ): ChromaLayout {
        // Only a pixel stride of 2 can hold interleaved U/V pairs, so any other stride is treated
        // as separate planes.
        if (pixelStride != 2) {
            return ChromaLayout.PLANAR
        }

        // Samples up to 64 byte pairs from the first chroma row, starting at (top, left). It sums
        // the squared distance from 128 separately for even and odd bytes.
        val sampleSize = minOf(64, width)
        var sumAbsUEven = 0L
        var sumAbsUOdd = 0L
        var index = top * rowStride + left * pixelStride
        for (i in 0 until sampleSize) {
            // Stops early at the end of the buffer. The sums are still divided by the full
            // sampleSize.
            if (index + 1 >= buffer.limit()) {
                break
            }
            val value0 = buffer[index].toInt() and 0xFF
            val value1 = buffer[index + 1].toInt() and 0xFF
            val diff0 = value0 - 128
            sumAbsUEven += diff0 * diff0
            val diff1 = value1 - 128
            sumAbsUOdd += diff1 * diff1
            index += pixelStride
        }

        // Example: pairs (130, 200) give 4 for the even sum and 5184 for the odd sum. The even
        // bytes are nearer 128, so the result is NV12. Ties also pick NV12.
        return if (sampleSize == 0) {
            ChromaLayout.PLANAR
        } else if (sumAbsUEven / sampleSize <= sumAbsUOdd / sampleSize) {
            ChromaLayout.NV12
        } else {
            ChromaLayout.NV21
        }
    }

    /**
     * Scales the unrotated I420 frame directly to the target size as RGBA in one JNI call, writing
     * into rgbaData.
     */
    fun scaleToRgba(
        frame: I420Frame,
        rgbaData: ByteArray,
        frameSizeW: Int,
        frameSizeH: Int,
        rotation: Int
    ) {
        try {
            // 帧数据未旋转，源宽高即帧本身的宽高
            val srcWidth = frame.width
            val srcHeight = frame.height
            YuvUtil.i420ScaleToRgbaStrategy(
                frame.yPlane,
                frame.uPlane,
                frame.vPlane,
                srcWidth,
                srcHeight,
                frameSizeW,
                frameSizeH,
                2,
                rgbaData,
                strategy
            )
        } catch (e: Throwable) {
            // Failures are only logged. rgbaData then keeps whatever it held before, and convert
            // still returns it.
            Logger.warn("BitmapHelper", "i420ScaleToRgbaStrategy failed: ${e.message}")
        }
    }

    /**
     * Tries three paths in order, and each path that succeeds returns. The direct JNI path and the
     * compacted-array path need an uncropped frame, a Y pixel stride of 1 and a chroma pixel
     * stride of 1 or 2. The second path runs only if the direct JNI call throws.
     */
    fun copyImageToI420(image: Image, frame: I420Frame, rotation: Int) {
        require(image.format == ImageFormat.YUV_420_888 && image.planes.size >= 3) {
            "Unsupported image format"
        }

        val crop = image.cropRect
        val width = crop.width()
        val height = crop.height()

        // The destination frame is allocated once, so every input crop must match its size
        // exactly.
        require(frame.width == width && frame.height == height) {
            "Target I420 size ${frame.width}x${frame.height} mismatch decoder ${width}x$height"
        }

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        val uRowStride = uPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vRowStride = vPlane.rowStride
        val vPixelStride = vPlane.pixelStride

        // True only when the crop covers the whole image. The two JNI paths ignore crop offsets,
        // so they need this condition.
        val cropIsIdentity = crop.left == 0 &&
            crop.top == 0 &&
            width == image.width &&
            height == image.height

        // 快速路径：由 JNI 直接从 plane 缓冲区转换
        if (cropIsIdentity &&
            yPixelStride == 1 &&
            uPixelStride.let { it == 1 || it == 2 } &&
            vPixelStride.let { it == 1 || it == 2 }
        ) {
            try {
                // duplicate gives independent positions, so the Image's own plane buffers are left
                // unmoved.
                val yBufDup = yPlane.buffer.duplicate()
                val uBufDup = uPlane.buffer.duplicate()
                val vBufDup = vPlane.buffer.duplicate()

                YuvUtil.android420ToI420Direct(
                    yBufDup, uBufDup, vBufDup,
                    width, height,
                    yRowStride, uRowStride, vRowStride,
                    uPixelStride,
                    frame.yPlane, frame.uPlane, frame.vPlane
                )

                // In this path the layout is detected again on every frame, using the U plane
                // buffer.
                if (uPixelStride != 1 || vPixelStride != 1) {
                    chromaLayout = detectChromaLayout(
                        uPlane.buffer.duplicate(),
                        uRowStride,
                        uPixelStride,
                        width / 2,
                        height / 2,
                        0,
                        0
                    )
                } else {
                    chromaLayout = ChromaLayout.PLANAR
                }
                return
            } catch (e: Throwable) {
                Logger.warn("BitmapHelper", "android420ToI420Direct failed fallback: ${e.message}")
            }
        }

        // 次选路径：先拷贝到紧凑数组，再由 JNI 转换
        if (cropIsIdentity &&
            yPixelStride == 1 &&
            uPixelStride.let { it == 1 || it == 2 } &&
            vPixelStride.let { it == 1 || it == 2 }
        ) {
            // Second path: pack the planes tightly, convert through JNI into packedBuffer, then
            // split the result into the frame.
            val ySize = width * height
            val uvSize = ySize / 4

            if (yBuffer?.size != ySize) {
                yBuffer = ByteArray(ySize)
            }
            if (uBuffer?.size != uvSize) {
                uBuffer = ByteArray(uvSize)
            }
            if (vBuffer?.size != uvSize) {
                vBuffer = ByteArray(uvSize)
            }
            // Example at 640x480: 307200 + 2 * 76800 = 460800 bytes.
            val packedSize = ySize + uvSize * 2
            if (packedBuffer?.size != packedSize) {
                packedBuffer = ByteArray(packedSize)
            }

            val yBuffer = yBuffer!!
            val uBuffer = uBuffer!!
            val vBuffer = vBuffer!!

            val yBufDup = yPlane.buffer.duplicate()
            // When the row stride equals the width, the Y rows are contiguous and one bulk get
            // copies them all.
            if (yRowStride == width) {
                yBufDup.position(0)
                yBufDup.get(yBuffer, 0, ySize)
            } else {
                var dstIndex = 0
                for (row in 0 until height) {
                    yBufDup.position(row * yRowStride)
                    yBufDup.get(yBuffer, dstIndex, width)
                    dstIndex += width
                }
            }

            val uBufDup = uPlane.buffer.duplicate()
            val vBufDup = vPlane.buffer.duplicate()

            val uvHeight = height / 2
            val uvWidth = width / 2

            // Separate chroma planes are copied row by row, skipping the padding beyond uvWidth in
            // each row.
            if (uPixelStride == 1 && vPixelStride == 1 && uRowStride >= uvWidth && vRowStride >= uvWidth) {
                var dstIndex = 0
                for (row in 0 until uvHeight) {
                    uBufDup.position(row * uRowStride)
                    uBufDup.get(uBuffer, dstIndex, uvWidth)
                    vBufDup.position(row * vRowStride)
                    vBufDup.get(vBuffer, dstIndex, uvWidth)
                    dstIndex += uvWidth
                }
                chromaLayout = ChromaLayout.PLANAR
            } else {
                // Interleaved data: the layout is detected only once and then kept.
                if (chromaLayout == null) {
                    chromaLayout = detectChromaLayout(
                        uBufDup,
                        uRowStride,
                        uPixelStride,
                        uvWidth,
                        uvHeight,
                        0,
                        0
                    )
                }
                val swapUV = chromaLayout == ChromaLayout.NV21

                var uIndex = 0
                var vIndex = 0
                for (row in 0 until uvHeight) {
                    var pos = row * uRowStride
                    var col = 0
                    // Reads both chroma values of each pair from the U plane buffer alone, ending
                    // a row early if a pair would run past the limit. NV21 order writes the first
                    // byte to V.
                    while (col < uvWidth && pos < uBufDup.limit()) {
                        if (pos + 1 >= uBufDup.limit()) {
                            break
                        }
                        val byte0 = uBufDup.get(pos)
                        val byte1 = uBufDup.get(pos + 1)
                        if (swapUV) {
                            vBuffer[vIndex++] = byte0
                            uBuffer[uIndex++] = byte1
                        } else {
                            uBuffer[uIndex++] = byte0
                            vBuffer[vIndex++] = byte1
                        }
                        pos += uPixelStride
                        col++
                    }
                }
            }

            try {
                YuvUtil.android420ToI420(
                    yBuffer,
                    uBuffer,
                    vBuffer,
                    width,
                    height,
                    width,
                    uvWidth,
                    1,
                    packedBuffer!!
                )

                // The packed result is laid out as Y, then U, then V, and these copies split it
                // into the frame's three planes.
                System.arraycopy(packedBuffer!!, 0, frame.yPlane, 0, ySize)
                System.arraycopy(packedBuffer!!, ySize, frame.uPlane, 0, uvSize)
                System.arraycopy(packedBuffer!!, ySize + uvSize, frame.vPlane, 0, uvSize)
                return
            } catch (e: Throwable) {
                // Falls through to the row-by-row path below.
                Logger.warn("BitmapHelper", "JNI android420ToI420 fallback to Kotlin path: ${e.message}")
            }
        }

        // 兜底路径：按裁剪区域逐行拷贝
        val yPlaneBuffer = yPlane.buffer
        // Fallback path: copies only the crop rectangle, honouring the strides of each plane.
        val uPlaneBuffer = uPlane.buffer
        val vPlaneBuffer = vPlane.buffer

        var dstIndex = 0
        val yBufDup = yPlaneBuffer.duplicate()
        for (row in 0 until height) {
            // Example: crop.top 10, row 2, yRowStride 1024, crop.left 8 and pixel stride 1 give an
            // offset of 12 * 1024 + 8 = 12296.
            val srcOffset = (crop.top + row) * yRowStride + crop.left * yPixelStride
            if (yPixelStride == 1) {
                yBufDup.position(srcOffset)
                yBufDup.get(frame.yPlane, dstIndex, width)
                dstIndex += width
            } else {
                var index = srcOffset
                for (col in 0 until width) {
                    frame.yPlane[dstIndex++] = yBufDup[index]
                    index += yPixelStride
                }
            }
        }

        val uvHeight = height / 2
        val uvWidth = width / 2
        // Chroma is subsampled 2x2, so crop.top 10 becomes chroma row 5. Odd offsets round down.
        val uvTop = crop.top / 2
        val uvLeft = crop.left / 2

        if (uPixelStride == 1 && vPixelStride == 1) {
            val uBufDup = uPlaneBuffer.duplicate()
            val vBufDup = vPlaneBuffer.duplicate()

            var dstOffset = 0
            for (row in 0 until uvHeight) {
                val srcOffset = (uvTop + row) * uRowStride + uvLeft
                uBufDup.position(srcOffset)
                uBufDup.get(frame.uPlane, dstOffset, uvWidth)
                dstOffset += uvWidth
            }
            dstOffset = 0
            for (row in 0 until uvHeight) {
                val srcOffset = (uvTop + row) * vRowStride + uvLeft
                vBufDup.position(srcOffset)
                vBufDup.get(frame.vPlane, dstOffset, uvWidth)
                dstOffset += uvWidth
            }
            chromaLayout = ChromaLayout.PLANAR
            return
        }

        // Detection starts at the chroma position of the crop. Like the other interleaved branch,
        // it runs only while no layout is stored.
        if (chromaLayout == null) {
            chromaLayout = detectChromaLayout(
                uPlaneBuffer,
                uRowStride,
                uPixelStride,
                uvWidth,
                uvHeight,
                uvTop,
                uvLeft
            )
        }
        val swapUV = chromaLayout == ChromaLayout.NV21

        val uBufDup = uPlaneBuffer.duplicate()

        var uIndex = 0
        var vIndex = 0
        for (row in 0 until uvHeight) {
            // For interleaved data each chroma column spans uPixelStride bytes, so the left offset
            // is scaled by that stride.
            val srcOffset = (uvTop + row) * uRowStride + uvLeft * uPixelStride
            var pos = srcOffset
            var col = 0
            while (col < uvWidth && pos < uBufDup.limit()) {
                if (pos + 1 >= uBufDup.limit()) {
                    break
                }
                val byte0 = uBufDup[pos]
                val byte1 = uBufDup[pos + 1]
                if (swapUV) {
                    frame.vPlane[vIndex++] = byte0
                    frame.uPlane[uIndex++] = byte1
                } else {
                    frame.uPlane[uIndex++] = byte0
                    frame.vPlane[vIndex++] = byte1
                }
                pos += uPixelStride
                col++
            }
        }
    }

    /**
     * Each array returned by convert should come back here once its consumer is done with it.
     */
    fun releaseBuffer(byteArray: ByteArray) {
        bufferPool.release(byteArray)
    }

    companion object {
    }
}
