package app.log

import android.graphics.Bitmap

object BitmapRecycler {
    /** Frees the bitmap's pixels; a null or already recycled bitmap is left alone. */
    @JvmStatic
    fun recycle(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }
}
