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
//    try { // joins with FlutterUtilsPlugin
//      flutterEngine.getPlugins().add(new pf.flutter.utils.FlutterUtilsPlugin()); // joins with FlutterUtilsPlugin
//    } catch (Exception e) { // joins with FlutterUtilsPlugin
//      Log.e(TAG, "Error registering plugin pf_flutter_utils, pf.flutter.utils.FlutterUtilsPlugin", e); // joins with FlutterUtilsPlugin
//    } // joins with FlutterUtilsPlugin
    try {
      flutterEngine.getPlugins().add(new video.player.VideoPlayerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin pf_flutter_video_player, video.player.VideoPlayerPlugin", e);
    }
//    try { // joins with C2paPlugin
//      flutterEngine.getPlugins().add(new c2pa.pigeon.C2paPlugin()); // joins with C2paPlugin
//    } catch (Exception e) { // joins with C2paPlugin
//      Log.e(TAG, "Error registering plugin pf_flutter_c2pa, c2pa.pigeon.C2paPlugin", e); // joins with C2paPlugin
//    } // joins with C2paPlugin
//    try { // joins with RecordPlugin
//      flutterEngine.getPlugins().add(new record.RecordPlugin()); // joins with RecordPlugin
//    } catch (Exception e) { // joins with RecordPlugin
//      Log.e(TAG, "Error registering plugin record, record.RecordPlugin", e); // joins with RecordPlugin
//    } // joins with RecordPlugin
  }
}
