/*
 * Reports the size of the device's data partition over a method channel. "getFreeSpace" returns
 * StatFs.availableBytes, the bytes usable by apps, and "getTotalSpace" returns totalBytes. Both
 * values are Long byte counts read from Environment.getDataDirectory(). Any other method gets
 * notImplemented.
 */
package pf.flutter.utils

import android.os.Environment
import android.os.StatFs
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class StorageSpacePlugin : MethodCallHandler, FlutterPlugin {

    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPluginBinding
    ) {
        // The name joins to "plugins.pf_flutter_utils/storage_space", and the Dart side must use
        // exactly this string.
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "plugins.pf_flutter_utils/" + "storage_space"
        )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * A new StatFs is built on every call, so each reply reflects the current usage instead of a
     * cached snapshot.
     */
    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        when (methodCall.method) {
            "getFreeSpace" -> result.success(
                StatFs(
                    Environment
                        .getDataDirectory()
                        .path
                ).availableBytes //available space in bytes
            )

            "getTotalSpace" -> result.success(
                StatFs(
                    Environment
                        .getDataDirectory()
                        .path
                ).totalBytes //total space in bytes
            )

            else -> result.notImplemented()
        }
    }
}
