/*
 * Reads the extras of the hosting activity's launch intent into a flat map and returns it over a
 * method channel. onAttachedToActivity calls parseLaunchArgs, which builds a new map and stores it
 * in launchArgs. Later "getLaunchArgs" calls go through onMethodCall and handleCall and reply with
 * that stored map. Until an intent with extras has been parsed, callers get an empty map. A string
 * extra named "args" is expanded into one key per entry set to "true", and one named "env" is
 * expanded into its own key/value pairs.
 */
package pf.flutter.utils

import android.content.Intent
import app.log.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONArray
import org.json.JSONObject

class LaunchArgsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    companion object {
        private const val TAG = "LaunchArgsPlugin"
    }

    private lateinit var channel: MethodChannel

    /**
     * Keys are extra names or expanded entries, and values are strings. A parse replaces the whole
     * map rather than merging into it.
     */
    private var launchArgs: Map<Any, Any> = emptyMap()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.pf_flutter_utils/launch_args")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Returns false and leaves the previous map in place when the intent or its extras are null.
     * The only caller ignores the result.
     */
    private fun parseLaunchArgs(intent: Intent?): Boolean {
        if (intent == null) {
            Logger.debug(TAG, "intent is null")
            return false
        }

        Logger.debug(TAG, intent.toString())

        val extras = intent.extras ?: run {
            Logger.debug(TAG, "extras is null")
            return false
        }

        val argsBuilder = mutableMapOf<Any, Any>()

        val keys = extras.keySet()
        Logger.debug(TAG, "Bundle extras key size: ${keys.size}")
        // Every extra goes into the same map, so a key produced later overwrites an earlier one of
        // the same name. For example, an "env" entry named like another extra replaces it, or is
        // replaced by it, depending on iteration order.
        keys.forEach { key ->
            val value: Any? = extras.get(key)

            Logger.debug(TAG, "Key: $key, Value: $value")

            when (key) {
                "PROXY_PACKAGE" -> {
                    // Skip this key
                }

                else -> {
                    // Non-string values are stored as their toString() text, and null values are
                    // dropped entirely.
                    if (value is String) {
                        when (key) {
                            "args" -> {
                                try {
                                    // For example, the string ["debug","verbose"] gives debug =
                                    // "true" and verbose = "true". The "args" key itself is never
                                    // stored.
                                    val jArr = JSONArray(value)
                                    for (i in 0 until jArr.length()) {
                                        val argKey = jArr.getString(i)
                                        argsBuilder[argKey] = "true"
                                        Logger.debug(TAG, "Expanded arg: $argKey = true")
                                    }
                                } catch (t: Throwable) {
                                    Logger.warn(TAG, "Failed to parse args as JSON: $value", t)
                                    // This fallback runs after any entries already added in the
                                    // try block, so a partly valid array can leave some of them in
                                    // the map. The fallback strips one leading "[" and one
                                    // trailing "]", splits on commas, trims, and removes quotes,
                                    // so [a, "b",] yields a and b, and the empty piece is skipped.
                                    val contents = value
                                        .removePrefix("[")
                                        .removeSuffix("]")
                                        .split(",")
                                    contents.forEach {
                                        val arg = it
                                            .trim()
                                            .replace(
                                                "\"",
                                                ""
                                            ) // Remove double quotes
                                        if (arg.isNotEmpty()) {
                                            argsBuilder[arg] = "true"
                                        }
                                    }
                                }
                            }

                            "env" -> {
                                try {
                                    // For example, {"MODE":"dev"} gives MODE = "dev" as a
                                    // top-level entry next to the other extras.
                                    val jObj = JSONObject(value)
                                    for (envKey in jObj.keys()) {
                                        val envValue = jObj.getString(envKey)
                                        argsBuilder[envKey] = envValue
                                        Logger.debug(TAG, "Expanded env: $envKey = $envValue")
                                    }
                                } catch (t: Throwable) {
                                    Logger.warn(TAG, "Failed to parse env as JSON: $value", t)
                                    // Unlike "args", a failed "env" keeps its raw text under the
                                    // "env" key. Any entries already added before the failure stay
                                    // in the map as well.
                                    argsBuilder[key] = value // Keep the original value if parsing fails
                                }
                            }

                            else -> {
                                argsBuilder[key] = value
                            }
                        }

                    } else if (value != null) {
                        argsBuilder[key] = value.toString()
                    }
                }
            }
        }

        // The map is assigned only after every key has been processed, so callers never see a
        // half-built map from this parse.
        launchArgs = argsBuilder

        Logger.debug(TAG, "Launch args: $argsBuilder")

        return true
    }

    /**
     * Works out the reply without touching Result: the status chooses which reply method runs, and
     * the second value is the payload, or the exception's text on failure.
     */
    private fun handleCall(methodCall: MethodCall): Pair<ResultStatus, Any?> {
        return try {
            when (methodCall.method) {
                "getLaunchArgs" -> Pair(
                    ResultStatus.Success,
                    launchArgs,
                )

                else -> Pair(ResultStatus.NonImplement, null)
            }
        } catch (t: Throwable) {
            Pair(
                ResultStatus.Error,
                t.toString(),
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        handleCall(call)
            .also {
                when (it.first) {
                    // The exception text becomes the error code, and no message or details are
                    // sent.
                    ResultStatus.Error -> result.error(it.second.toString(), null, null)
                    ResultStatus.Success -> result.success(it.second)
                    ResultStatus.NonImplement -> result.notImplemented()
                    else -> {}
                }
            }
    }

    /**
     * Launch arguments are parsed only here. A reattach after a configuration change leaves the
     * existing map as it is.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        parseLaunchArgs(activityPluginBinding.activity.intent)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Nothing to do here
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        // Nothing to do here
    }

    override fun onDetachedFromActivity() {
        // Nothing to do here
    }
}
