/*
 * Decodes encoded image bytes into a packed array holding one alpha byte per pixel, and records
 * the decoded size. The constructor decodes with the options the caller passes in. It then
 * extracts the alpha channel into a second bitmap and recycles each bitmap once its data has been
 * read. toAlphaBytes strips any row padding. The companion supplies three option presets for
 * callers to choose from.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import app.log.BitmapRecycler
import app.util.Checks
import java.nio.ByteBuffer

class AlphaMask(byteData: ByteArray, options: BitmapFactory.Options) {
  val size: Size
  val alphaPixels: ByteArray

  init {
    val tmp = BitmapFactory.decodeByteArray(byteData, 0, byteData.size, options)
    // The size comes from the decoded bitmap, so with inSampleSize 2 a 100x80 image reports 50x40,
    // which matches the length of alphaPixels.
    size = Size(tmp.width, tmp.height)
    val bitmap = tmp.extractAlpha()
    BitmapRecycler.recycle(tmp)
    alphaPixels = bitmap.toAlphaBytes()
    BitmapRecycler.recycle(bitmap)
  }

  companion object {
    /**
     * Sampling by 2 halves both width and height, so the mask holds about a quarter of the source
     * pixels.
     */
    val subsampledAlpha8Options =
      BitmapFactory.Options().apply {
        inSampleSize         = 2
        inPreferredConfig    = Bitmap.Config.ALPHA_8
      }

    val argbOptions =
      BitmapFactory.Options().apply {
        inPreferredConfig    = Bitmap.Config.ARGB_8888
      }

    val alpha8Options =
      BitmapFactory.Options().apply {
        inPreferredConfig    = Bitmap.Config.ALPHA_8
      }
  }

  private fun Bitmap.toAlphaBytes(): ByteArray {
    Checks.checkNotNull(this, "bitmap is null!!!")
    val width = this.width
    val height = this.height
    val stride = this.rowBytes
    // A bitmap is rejected only when it is not ALPHA_8 and its stride divided by its width, using
    // integer division, is not 1.
    if (this.config != Bitmap.Config.ALPHA_8 && stride / width != 1) {
      throw IllegalArgumentException("Unsupported bitmap!!! config=${this.config}, stride=$stride, width=$width")
    }
    val buffer = ByteBuffer.allocate(stride * height)
    this.copyPixelsToBuffer(buffer)
    val pixelsData = buffer.array()

    // With no row padding, the buffer's backing array is returned as is. With width 10 and stride
    // 12, each row's first 10 bytes are copied into a width*height array.
    return if (width == stride) {
      pixelsData
    } else {
      // copy row by row to drop the padding at the end of each row
      ByteArray(width * height).also {
        (0 until height).forEach { line ->
          System.arraycopy(pixelsData, line * stride, it, line * width, width)
        }
      }
    }
  }
}
