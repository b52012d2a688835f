package pf.flutter.utils

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Attached by FlutterUtilsPlugin with the other sub-plugins. Nothing in the app names a channel or
 * a method for it, so it opens none and only follows the engine's attach and detach.
 */
class ImageUtilsPlugin {
    private var binding: FlutterPlugin.FlutterPluginBinding? = null

    fun attachToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterPluginBinding
    }

    fun detachFromEngine() {
        binding = null
    }
}
