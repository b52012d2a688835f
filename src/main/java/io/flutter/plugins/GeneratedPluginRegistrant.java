/*
 * Adds four plugins to the engine in a fixed order, each in its own try block. A plugin whose
 * construction or registration throws an Exception is logged, and the ones after it still
 * register.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins of the app's plugin packages (pf_flutter_utils, pf_flutter_video_player,
 * pf_flutter_c2pa, record), as the Flutter tool writes it.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      // Only Exception is caught, so an Error thrown here escapes and skips the plugins after it.
      flutterEngine.getPlugins().add(new pf.flutter.utils.FlutterUtilsPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin pf_flutter_utils, pf.flutter.utils.FlutterUtilsPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new video.player.VideoPlayerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin pf_flutter_video_player, video.player.VideoPlayerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new c2pa.pigeon.C2paPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin pf_flutter_c2pa, c2pa.pigeon.C2paPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new record.RecordPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin record, record.RecordPlugin", e);
    }
  }
}
