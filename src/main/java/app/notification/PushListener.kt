package app.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import app.config.ImageRequests
import com.pf.common.PfCommons
import com.pf.common.app.NotificationChannelType
import net.bradatia.notification_reactor.FirebaseMessagingServiceYCVB
import net.bradatia.notification_reactor.PushProvider
import net.bradatia.notification_reactor.PushReactor

/**
 * The app's push listener: new tokens and received messages go on to Dart through
 * NotificationPlugin.
 */
class PushListener : PushReactor.PushHandler {

    override fun dispatch(provider: PushProvider, tokenProvider: PushReactor.TokenProvider) {
        val token = tokenProvider.get()
        NotificationPreferences.saveFcmToken(token)
        NotificationPlugin.sendToken(token)
    }

    override fun tryHandle(
        provider: PushProvider,
        context: Context,
        message: FirebaseMessagingServiceYCVB.FirebasePushMessage,
    ): Boolean {
        NotificationPlugin.dispatchMessage(message)
        // A silent message reaches Dart only; any other is also posted as a notification.
        if (!message.isSilent()) {
            post(context, message)
        }
        return true
    }

    /**
     * Posts the message on the default channel under the next notification id; the picture named
     * by "ImageUrl" is loaded first, and without one the text-only notification is posted.
     */
    private fun post(context: Context, message: FirebaseMessagingServiceYCVB.FirebasePushMessage) {
        val channelId = PfCommons.createDefaultNotificationChannel()?.id ?: NotificationChannelType.DEFAULT.name
        val notificationId = NotificationPreferences.getMessageNId(0) + 1
        NotificationPreferences.saveMessageNId(notificationId)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(message.getTitle())
            .setContentText(message.getBody())
            .setTicker(message.getTickerText())
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            notification.setContentIntent(
                PendingIntent.getActivity(context, notificationId.toInt(), it, PendingIntent.FLAG_IMMUTABLE)
            )
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        ImageRequests.load(
            context, message.getData()["ImageUrl"],
            NotificationImageTarget(manager, notificationId.toInt(), ImageRequests.Builder(notification), message),
        )
    }

    companion object {
        fun register(context: Context) {
            PushReactor.initialize(context, PushListener())
        }
    }
}
