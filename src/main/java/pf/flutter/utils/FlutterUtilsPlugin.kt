/*
 * Exposes one Flutter plugin that bundles five helper plugins under a single registration.
 * Attaching to an engine builds new helper instances and hooks each one to the same binding, and
 * detaching unhooks them in the same order. Only LaunchArgsPlugin also gets the activity lifecycle
 * callbacks, because it alone reads the activity's launch intent. All helpers are lateinit and
 * created only in onAttachedToEngine, so a detach or activity callback that arrives before that
 * would throw UninitializedPropertyAccessException.
 */
package pf.flutter.utils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * This plugin aggregates other utility plugins for Flutter.
 */
class FlutterUtilsPlugin : FlutterPlugin, ActivityAware {

    private lateinit var imageUtilsPlugin: ImageUtilsPlugin

    private lateinit var envUtilsPlugin: EnvUtilsPlugin

    private lateinit var storageSpacePlugin: StorageSpacePlugin

    private lateinit var launchArgsPlugin: LaunchArgsPlugin

    private lateinit var isoBmffFileTypePlugin: IsoBmffFileTypePlugin

    /**
     * Each attach replaces the helper instances with new ones, so state held by the previous
     * instances, such as parsed launch arguments, is not carried over.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // Initialize the sub-plugins
        imageUtilsPlugin = ImageUtilsPlugin()
        envUtilsPlugin = EnvUtilsPlugin()
        storageSpacePlugin = StorageSpacePlugin()
        launchArgsPlugin = LaunchArgsPlugin()
        isoBmffFileTypePlugin = IsoBmffFileTypePlugin()

        // Attach each sub-plugin to the engine
        imageUtilsPlugin.attachToEngine(flutterPluginBinding)
        envUtilsPlugin.register(flutterPluginBinding)
        storageSpacePlugin.onAttachedToEngine(flutterPluginBinding)
        launchArgsPlugin.onAttachedToEngine(flutterPluginBinding)
        isoBmffFileTypePlugin.register(flutterPluginBinding)
    }

    /**
     * The binding passed here is forwarded only to the two helpers whose detach method takes it;
     * the others release their handlers without it.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Detach from the engine
        imageUtilsPlugin.detachFromEngine()
        envUtilsPlugin.unregister()
        storageSpacePlugin.onDetachedFromEngine(binding)
        launchArgsPlugin.onDetachedFromEngine(binding)
        isoBmffFileTypePlugin.unregister()
    }

    /**
     * This must run after onAttachedToEngine has created launchArgsPlugin, which the Flutter
     * embedding does by attaching to the engine before the activity.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        launchArgsPlugin.onAttachedToActivity(activityPluginBinding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        launchArgsPlugin.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        launchArgsPlugin.onReattachedToActivityForConfigChanges(activityPluginBinding)
    }

    override fun onDetachedFromActivity() {
        launchArgsPlugin.onDetachedFromActivity()
    }
}
