/*
 * Answers a Dart "isEnglish" call on a method channel with a boolean. It passes the "text"
 * argument to the object from a_2.a() and checks whether the code string its task yields starts
 * with "en". onAttachedToEngine creates the channel and must run before onAttachedToActivity,
 * which dereferences it; onDetachedFromEngine releases it. Every reply, including the failure and
 * missing-text cases, is posted to the main looper. Anything other than true comes back as false,
 * so Dart cannot tell a non-English text from an error.
 */
package app.plugins

import A8.a_2
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log.Logger
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class LanguageRecognizerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var activity: FlutterActivity? = null
    private var pluginBinding: FlutterPluginBinding? = null

    companion object {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws ClassCastException if the host activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity
        // Registers this object again as handler on the channel that onAttachedToEngine created.
        channel!!.setMethodCallHandler(this)
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "plugins.pf_flutter_utils/language_recognizer_plugin")
        context = binding.applicationContext
        channel!!.setMethodCallHandler(this)
        pluginBinding = binding
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Clearing the handler before dropping the channel stops further calls from reaching this
     * detached instance; the null check makes a second detach do nothing.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        if (channel != null) {
            channel!!.setMethodCallHandler(null)
            channel = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if ("isEnglish" == call.method) {
            // A missing "text" key and a null value both give null here and lead to the false
            // reply below.
            val text = call.argument<String>("text")
            if (text != null) {
                val languageIdentifier = a_2.a()
                languageIdentifier.c0(text)
                    .addOnSuccessListener { languageCode ->
                        Logger.d("LanguageRecognizerPlugin", "languageCode: $languageCode")
                        // Prefix match, so "en" and any code beginning with "en" give true, while
                        // "fr" or "und" give false.
                        if (languageCode.startsWith("en")) {
                            runOnMainThread(Runnable { result.success(true) })
                        } else {
                            runOnMainThread(Runnable { result.success(false) })
                        }
                    }
                    .addOnFailureListener { e -> onTaskFailure(result, e) }
            } else {
                // Posted to the main looper like the other replies, even though this branch runs
                // on the thread that called onMethodCall.
                postToMainLooper(Runnable { replyFalseNoText(result) })
            }
        } else {
            // Any other method name is answered with notImplemented.
            result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    private fun replyFalseNoText(result: Result) {
        result.success(false)
    }

    private fun runOnMainThread(runnable: Runnable) {
        postToMainLooper(runnable)
    }

    /**
     * Replies with false on the main thread.
     */
    private fun onTaskFailure(result: Result, e: Exception) {
        // The exception is neither logged nor forwarded; Dart only receives false.
        postToMainLooper(Runnable { replyFalse(result) })
    }

    /**
     * Replies with false.
     */
    private fun replyFalse(result: Result) {
        result.success(false)
    }

    /** Posts the given runnable to the main thread event queue.  */
    private fun postToMainLooper(runnable: Runnable) {
        // Builds a new Handler for each post. It targets the main looper whatever the calling
        // thread, so Result is only touched there.
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
