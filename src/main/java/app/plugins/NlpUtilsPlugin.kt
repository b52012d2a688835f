/*
 * Answers a Dart "detectLanguage" call on its own method channel with the code string that the
 * task from a_2.a().c0 yields for the text, or null. The text is the whole call argument, not a
 * named key. Setup and teardown follow the same order as in the other plugin. onAttachedToEngine
 * creates the channel that onAttachedToActivity later dereferences, and onDetachedFromEngine
 * releases it. Dart receives null for three cases: missing text, a code of "und", and a failed
 * task.
 */
package app.plugins

import A8.a_2
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NlpUtilsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var activity: FlutterActivity? = null
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    companion object {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws ClassCastException if the host activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity
        channel!!.setMethodCallHandler(this)
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/nlp_utils")
        context = binding.applicationContext
        channel!!.setMethodCallHandler(this)
        pluginBinding = binding
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        if (channel != null) {
            // Clearing the handler before nulling the field stops further calls from reaching this
            // instance; a repeated detach skips the block.
            channel!!.setMethodCallHandler(null)
            channel = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if ("detectLanguage" == call.method) {
            // A null argument leaves text null. A non-String argument throws ClassCastException
            // here.
            val text = call.arguments as String?
            if (text != null) {
                val languageIdentifier = a_2.a()
                languageIdentifier.c0(text)
                    .addOnSuccessListener { languageCode ->
                        if ("und" == languageCode) {
                            runOnMainThread(Runnable { replyNull(result) })
                        } else {
                            runOnMainThread(Runnable { result.success(languageCode) })
                        }
                    }
                    .addOnFailureListener { e -> onTaskFailure(result, e) }
            } else {
                // Unlike the listener paths, this reply is sent directly on the calling thread,
                // without a post.
                replyNull(result)
            }
        } else {
            result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }


    private fun runOnMainThread(runnable: Runnable) {
        postToMainLooper(runnable)
    }

    /**
     * Replies with null on the main thread.
     */
    private fun onTaskFailure(result: Result, e: Exception) {
        // The exception is dropped; only null reaches Dart.
        postToMainLooper(Runnable { replyNull(result) })
    }

    /**
     * Replies with null.
     */
    private fun replyNull(result: Result) {
        result.success(null)
    }

    /** Posts the given runnable to the main thread event queue.  */
    private fun postToMainLooper(runnable: Runnable) {
        // A fresh Handler on the main looper, so replies run there whatever thread the task
        // listener used.
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
