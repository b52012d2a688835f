/*
 * Exposes a Flutter method channel whose "notify" call turns eject monitoring on or off through a
 * StorageNotifier. The channel and notifier are created when the engine attaches and cleared on
 * detach, which also stops listening. Each call does its start or stop on a shared thread pool,
 * then replies to the Dart side on the main thread.
 */
package storage.monitor

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class StorageMonitorPlugin(applicationContext: Context) : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var notifier: StorageNotifier? = null
    private var context: Context = applicationContext

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The engine's application context replaces the one given to the constructor.
        context = binding.applicationContext
        notifier = StorageNotifier(context, binding.binaryMessenger)
        channel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/storage_monitor")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        notifier?.stopListening()
        notifier = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "notify" -> execute {
                if (call.argument<Boolean>("notify") == true) {
                    notifier?.startListening()
                } else {
                    notifier?.stopListening()
                }
                // Flutter expects method results on the platform main thread, so the reply is
                // posted there once the background work is done.
                Handler(Looper.getMainLooper()).post { result.success(null) }
            }
            else -> result.notImplemented()
        }
    }
    
    companion object {
        /**
         * Keeps 11 core threads and queues up to 11 waiting tasks. When that queue is full it adds
         * threads up to 1000, and each extra thread ends after 200 idle minutes.
         */
        private val executor = ThreadPoolExecutor(11, 1000, 200L, TimeUnit.MINUTES, ArrayBlockingQueue<Runnable>(11))

        fun execute(runnable: () -> Unit) {
            executor.execute(runnable)
        }
    }
}
