/*
 * Decodes encoded image bytes as ARGB_8888 and keeps the pixels as a packed array of four bytes
 * per pixel, in the order copyPixelsToBuffer writes them, along with the dimensions. The bitmap is
 * recycled after the copy, so only the array and the size outlive the constructor.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import app.log.BitmapRecycler
import java.nio.ByteBuffer

class BitmapPixels(byteData: ByteArray) {
  val size: Size
  val pixels: ByteArray

  init {
    val bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.size, argbOptions)
    size = Size(bitmap.width, bitmap.height)
    pixels = bitmap.toArgbBytes()
    BitmapRecycler.recycle(bitmap)
  }

  private fun Bitmap.toArgbBytes(): ByteArray {
    val width = this.width
    val height = this.height
    val stride = this.rowBytes
    val buffer = ByteBuffer.allocate(stride * height)
    this.copyPixelsToBuffer(buffer)
    val pixelsData = buffer.array()

    // At four bytes per pixel, width 100 with stride 400 returns the buffer unchanged. Stride 416
    // copies 400 bytes from each row and drops 16 padding bytes.
    return if (width * 4 == stride) {
      pixelsData
    } else {
      // copy row by row to drop the padding at the end of each row
      ByteArray(width * height * 4).also {
        (0 until height).forEach { line ->
          System.arraycopy(pixelsData, line * stride, it, line * width * 4, width * 4)
        }
      }
    }
  }

  companion object {
    val argbOptions =
      BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
      }
  }
}
