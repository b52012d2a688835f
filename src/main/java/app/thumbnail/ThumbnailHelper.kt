/*
 * Builds Glide Bitmap requests. loadThumbnailBytes uses the frame and Priority.IMMEDIATE, the
 * entity's model, and signatureKey wrapped in d_2, sized width by height. It compresses the result
 * and replies through PendingResult. requestThumbnail chains a LOW-priority request for a path and
 * returns it without reading its result.
 */
package app.thumbnail

import android.content.Context
import android.graphics.Bitmap
import app.channel.PendingResult
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import N2.c_2
import N2.h_2
import Q2.d_2
import v4.ThumbnailEntity
import v4.ThumbnailLoadOption
import java.io.ByteArrayOutputStream

object ThumbnailHelper {
    fun clearCache(context: Context) {
        Glide.d(context).b()
    }

    fun loadThumbnailBytes(
        context: Context,
        entity: ThumbnailEntity,
        width: Int,
        height: Int, format: Bitmap.CompressFormat, quality: Int, frame: Long, resultHandler: PendingResult
    ) {
        try {
            val options = h_2()
                .g(frame)
                .O(Priority.IMMEDIATE)

            val future = Glide.u(context).f().a(options
            ).o0(entity.loadModel()).T(
                d_2(entity.signatureKey())
            ).u0(width, height).get()
            // A value that is not a Bitmap makes the cast throw, which is reported like any other
            // exception.
            val path = future as Bitmap
            val stream = ByteArrayOutputStream()
            path.compress(format, quality, stream)
            resultHandler.success(stream.toByteArray())
        } catch (e: Exception) {
            // Any failure replies with the fixed code "Thumbnail request error" and the exception
            // text. PendingResult posts that reply to the main thread.
            resultHandler.error("Thumbnail request error", e.toString())
        }
    }

    fun requestThumbnail(context: Context, path: String, thumbLoadOption: ThumbnailLoadOption): c_2<Bitmap> {
            val future = Glide.u(context).f().a(
                h_2()
                    .g(thumbLoadOption.frame())
                    .O(Priority.LOW)
            ).q0(path).u0(thumbLoadOption.width(), thumbLoadOption.height())
            return future
    }

}
