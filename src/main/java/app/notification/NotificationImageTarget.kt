/*
 * Receives the outcome of an image load for a push message, and posts the notification in both
 * cases under the same notificationId. On success, the loaded bitmap is fed into the shared
 * builder. On failure, a fallback built from the message body is applied instead. Clearing the
 * load only logs.
 */
package app.notification

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.config.ImageRequests
import app.image.target.ImageLoadTarget
import app.image.transition.ImageTransition
import app.log.Logger
import net.bradatia.notification_reactor.FirebaseMessagingServiceYCVB

class NotificationImageTarget(
    private val notificationManager: NotificationManager,
    private val notificationId: Int,
    private val builder: ImageRequests.Builder,
    private val message: FirebaseMessagingServiceYCVB.FirebasePushMessage,
) : ImageLoadTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: ImageTransition?) {
        val tag = "PushListener"
        Logger.debug(tag, "PushListener load image succeed")
        // The bitmap serves as both the content and the placeholder; the message title is the
        // signature and the body is the key.
        notificationManager.notify(notificationId, builder.load(resource).apply(
            ImageRequests.Options().placeholder(resource)
                .signature(message.getTitle())
                .key(message.getBody())
        ).build())
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        val tag = "PushListener"
        Logger.error(tag, "PushListener load image failed")
        // The notification is still shown when the image fails, so a failed load never drops the
        // message.
        notificationManager.notify(notificationId, builder.apply(ImageRequests.Fallback().load(message.getBody())).build())
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        val tag = "PushListener"
        Logger.info(tag, "[PushListener] onLoadCleared.")
    }

}
