/*
 * Exposes IsoBmffClassifier over a Flutter method channel and answers classifySource calls with a
 * MediaType channel value. register stores the application context and must come before any call
 * or unregister. Classification runs on a single background thread, and the result is posted from
 * a main-thread scope shared by all instances.
 */
package pf.flutter.utils

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import threadpool.fragment.NamedThreadFactory

class IsoBmffFileTypePlugin : MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    fun register(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.pf_flutter_utils/iso_bmff")
        channel.setMethodCallHandler(this)
    }

    fun unregister() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Other method names are rejected at once on the calling thread, without starting a
        // coroutine.
        if (call.method != "classifySource") {
            result.notImplemented()
            return
        }

        scope.launch {
            val mediaType = withContext(dispatcher) {
                // A missing or non-string source argument is answered as UNKNOWN rather than as an
                // error.
                val source = (call.arguments as? Map<*, *>)?.get("source") as? String
                if (source == null) {
                    MediaType.UNKNOWN
                } else {
                    IsoBmffClassifier.classify(context, source)
                }
            }
            result.success(mediaType.channelValue())
        }
    }

    companion object {
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        /**
         * The pool has at most one thread, so classifications run one at a time. Because core
         * threads may time out, that thread ends after 30 idle seconds.
         */
        private val dispatcher = ScheduledThreadPoolExecutor(
            1,
            NamedThreadFactory.create("IsoBmffFileTypePlugin_Executor")
        ).apply {
            setKeepAliveTime(30L, TimeUnit.SECONDS)
            maximumPoolSize = 1
            allowCoreThreadTimeOut(true)
        }.asCoroutineDispatcher()
    }
}
