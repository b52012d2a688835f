package app.config

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import app.context.AppContextHolder
import app.image.target.ImageLoadTarget
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads a picture for a notification in the background and builds the notification with it.
 */
object ImageRequests {

    private val loader = Executors.newSingleThreadExecutor()

    /**
     * Decodes the image at url (http(s), file or content) off the main thread and hands the bitmap
     * to the target on the main thread; a null url or a failed decode ends in onLoadFailed.
     */
    fun load(context: Context, url: String?, target: ImageLoadTarget<Bitmap>) {
        loader.execute {
            val bitmap = try {
                url?.let { decode(context, Uri.parse(it)) }
            } catch (e: Exception) {
                null
            }
            AppContextHolder.post {
                if (bitmap != null) target.onResourceReady(bitmap, null) else target.onLoadFailed(null)
            }
        }
    }

    private fun decode(context: Context, uri: Uri): Bitmap? {
        val stream = when (uri.scheme) {
            "http", "https" -> URL(uri.toString()).openStream()
            else -> context.contentResolver.openInputStream(uri)
        }
        return stream?.use { BitmapFactory.decodeStream(it) }
    }

    /** The notification being built; load and apply add the picture or the text style. */
    class Builder(private val notification: NotificationCompat.Builder) {

        fun load(picture: Bitmap): Builder {
            notification.setLargeIcon(picture)
            return this
        }

        fun apply(options: Options): Builder {
            notification.setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(options.picture)
                    .setBigContentTitle(options.title).setSummaryText(options.summary)
            )
            return this
        }

        fun apply(fallback: Fallback): Builder {
            notification.setStyle(NotificationCompat.BigTextStyle().bigText(fallback.text))
            return this
        }

        fun build(): Notification = notification.build()
    }

    /** The expanded picture with its title and summary. */
    class Options {
        internal var picture: Bitmap? = null
        internal var title: String? = null
        internal var summary: String? = null

        fun placeholder(picture: Bitmap): Options = apply { this.picture = picture }

        fun signature(title: String?): Options = apply { this.title = title }

        fun key(summary: String?): Options = apply { this.summary = summary }
    }

    /** The expanded text shown when there is no picture. */
    class Fallback {
        internal var text: String? = null

        fun load(text: String?): Fallback = apply { this.text = text }
    }
}
