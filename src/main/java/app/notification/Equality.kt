package app.notification

import android.content.Context
import net.bradatia.notification_reactor.FirebaseMessagingServiceYCVB
import net.bradatia.notification_reactor.PushProvider
import net.bradatia.notification_reactor.PushReactor

/**
 * The app's push listener: new tokens and received messages go on to Dart through
 * NotificationPlugin.
 */
class Equality : PushReactor.PushHandler {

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
        return true
    }

    companion object {
        fun register(context: Context) {
            PushReactor.initialize(context, Equality())
        }
    }
}
