// Stand-in for the Flutter embedding (io.flutter): a plugin attached to a FlutterEngine.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(@NonNull FlutterPluginBinding binding);

    void onDetachedFromEngine(@NonNull FlutterPluginBinding binding);

    /** What the engine hands a plugin when it attaches. */
    class FlutterPluginBinding {
        /**
         * Unlike the real binding, there is no platform view registry here, so a plugin that calls
         * getPlatformViewRegistry() will not compile against this stub.
         */
        private final Context applicationContext;
        private final FlutterEngine flutterEngine;
        private final BinaryMessenger binaryMessenger;
        private final TextureRegistry textureRegistry;
        private final FlutterAssets flutterAssets;

        public FlutterPluginBinding(@NonNull Context applicationContext, @NonNull FlutterEngine flutterEngine,
                @NonNull BinaryMessenger binaryMessenger, @NonNull TextureRegistry textureRegistry,
                @NonNull FlutterAssets flutterAssets) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
            this.binaryMessenger = binaryMessenger;
            this.textureRegistry = textureRegistry;
            this.flutterAssets = flutterAssets;
        }

        @NonNull
        public Context getApplicationContext() {
            return applicationContext;
        }

        @NonNull
        public FlutterEngine getFlutterEngine() {
            return flutterEngine;
        }

        @NonNull
        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        @NonNull
        public TextureRegistry getTextureRegistry() {
            return textureRegistry;
        }

        @NonNull
        public FlutterAssets getFlutterAssets() {
            return flutterAssets;
        }
    }

    /** Maps Dart asset names to keys in the APK's assets (under "flutter_assets/"). */
    interface FlutterAssets {
        @NonNull
        String getAssetFilePathByName(@NonNull String assetFileName);

        @NonNull
        String getAssetFilePathByName(@NonNull String assetFileName, @NonNull String packageName);

        @NonNull
        String getAssetFilePathBySubpath(@NonNull String assetSubpath);

        @NonNull
        String getAssetFilePathBySubpath(@NonNull String assetSubpath, @NonNull String packageName);
    }
}
