/*
 * Registers a method channel when attached to the engine and routes its calls to a RecordHandler,
 * which shares a PermissionHandler with the plugin. While an activity is attached, that permission
 * handler holds the activity and receives permission request results. Detaching from the engine
 * clears the channel's handler and disposes the RecordHandler.
 */
package record

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import recorder.RecordHandler
import permission.PermissionHandler

class RecordPlugin : FlutterPlugin, ActivityAware {
    private var channel: MethodChannel? = null
    private var handler: RecordHandler? = null
    private var permissionManager: PermissionHandler? = null
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        setupMethodChannel(
            binding
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardown()
    }


    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // This only acts once onAttachedToEngine has created the permission handler; Flutter
        // attaches the engine before any activity.
        permissionManager?.let {
            it.setActivity(binding.activity)
            activityBinding?.addRequestPermissionsResultListener(
                it
            )
        }
    }

    override fun onDetachedFromActivity() {
        permissionManager?.let {
            it.setActivity(null)
            activityBinding?.removeRequestPermissionsResultListener(it)
        }
        activityBinding = null
    }

    /**
     * Detaching first removes the listener from the old binding, so the listener is not registered
     * twice across a configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onDetachedFromActivity()
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    private fun setupMethodChannel(binding: FlutterPlugin.FlutterPluginBinding) {
        permissionManager = PermissionHandler()
        handler = RecordHandler(permissionManager!!, binding.binaryMessenger, binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "com.llfbandit.record/messages").apply {
            setMethodCallHandler(handler)
        }
    }

    private fun teardown() {
        // The call handler is cleared first so that no new call reaches the handler that is
        // disposed next.
        channel?.setMethodCallHandler(null)
        channel = null
        handler?.dispose()
        handler = null
    }

    companion object
}
