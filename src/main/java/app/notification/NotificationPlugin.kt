/*
 * Forwards native push events to Flutter over the MethodChannel "plugins.ycvbeauty/notification".
 * The channel lives in the companion object: it is set when the plugin attaches to an engine and
 * cleared when it detaches. Any dispatch made while no channel exists is silently dropped.
 * sendToken and dispatchMessage defer the call through AppContextHolder.post, while
 * dispatchReceive and dispatchToken invoke the channel immediately.
 */
package app.notification

import app.context.AppContextHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import net.bradatia.notification_reactor.FirebaseMessagingServiceYCVB

class NotificationPlugin : FlutterPlugin {

    companion object {

        /**
         * Shared by every plugin instance, so the engine attached most recently owns it.
         */
        private var channel: MethodChannel? = null

        private fun getChannel() = channel

        fun dispatchReceive(params: Map<String, String?>) {
            getChannel()?.invokeMethod("onReceive", params)
        }

        fun dispatchToken(token: String?) {
            getChannel()?.invokeMethod("onToken", token)
        }

        /**
         * Sends token data.
         */
        fun sendToken(token: String?) {
            AppContextHolder.post {
                dispatchToken(token)
            }
        }

        /**
         * Sends received notification request data.
         */
        fun dispatchMessage(msg: FirebaseMessagingServiceYCVB.FirebasePushMessage) {
            // Only non-null fields are sent. For example, a message with nid "5", no iid and no
            // link yields {"nid":"5"}. The link goes under the key "url" as its string form.
            val data = mutableMapOf<String, String?>()
            if (null != msg.getNid()) {
                data["nid"] = msg.getNid()
            }
            if (null != msg.getIid()) {
                data["iid"] = msg.getIid()
            }
            if (null !== msg.getLink()) {
                data["url"] = msg.getLink().toString()
            }
            AppContextHolder.post {
                dispatchReceive(data)
            }
        }

    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/notification")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregisters any handler before dropping the reference, so later dispatches become
        // no-ops.
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
