package app.prefs

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Registered by MainActivity beside the app's plugins; it serves no channel of its own.
 */
class DefaultSlotPolicy : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
