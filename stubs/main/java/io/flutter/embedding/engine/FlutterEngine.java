// Stand-in for the Flutter embedding (io.flutter): the engine without a Dart VM. It owns the messenger
// (DartExecutor, whose DartSide hook plays Dart), the texture registry and the plugin registry.
package io.flutter.embedding.engine;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    /** Told when the engine is destroyed. */
    public interface EngineLifecycleListener {
        void onEngineWillDestroy();
    }

    private static final List<FlutterEngine> live = new CopyOnWriteArrayList<>();

    private final Context applicationContext;
    private final String[] dartVmArgs;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final FlutterEngineConnectionRegistry registry;
    private final List<EngineLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean destroyed;

    public FlutterEngine(@NonNull Context context) {
        this(context, null);
    }

    public FlutterEngine(@NonNull Context context, @Nullable String[] dartVmArgs) {
        Context app = context.getApplicationContext();
        this.applicationContext = app != null ? app : context;
        this.dartVmArgs = dartVmArgs == null ? new String[0] : dartVmArgs.clone();
        // Unlike Flutter's engine, whose two-argument constructor also registers the generated
        // plugins, this stub registers none; FlutterActivity does that in configureFlutterEngine.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                applicationContext, this, dartExecutor, renderer, new AssetLookup());
        registry = new FlutterEngineConnectionRegistry(binding);
        live.add(this);
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public FlutterRenderer getRenderer() {
        return renderer;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return registry;
    }

    @NonNull
    public ActivityControlSurface getActivityControlSurface() {
        return registry;
    }

    /** The concrete registry (plugin list, activity binding), for hosts and tests. */
    @NonNull
    public FlutterEngineConnectionRegistry getConnectionRegistry() {
        return registry;
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The shell arguments the engine was created with. */
    @NonNull
    public String[] getDartVmArgs() {
        return dartVmArgs.clone();
    }

    public void addEngineLifecycleListener(@NonNull EngineLifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeEngineLifecycleListener(@NonNull EngineLifecycleListener listener) {
        listeners.remove(listener);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Detaches every plugin (activity first), releases textures and drops the platform handlers. */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        for (EngineLifecycleListener l : listeners) l.onEngineWillDestroy();
        registry.destroy();
        renderer.releaseAll();
        dartExecutor.clearMessageHandlers();
        live.remove(this);
    }

    /** Engines created and not yet destroyed, oldest first. */
    @NonNull
    public static List<FlutterEngine> getLiveEngines() {
        return Arrays.asList(live.toArray(new FlutterEngine[0]));
    }

    private static final class AssetLookup implements FlutterPlugin.FlutterAssets {
        private static final String ROOT = "flutter_assets";

        @NonNull
        @Override
        public String getAssetFilePathByName(@NonNull String assetFileName) {
            return ROOT + "/" + assetFileName;
        }

        @NonNull
        @Override
        public String getAssetFilePathByName(@NonNull String assetFileName, @NonNull String packageName) {
            return getAssetFilePathByName("packages/" + packageName + "/" + assetFileName);
        }

        @NonNull
        @Override
        public String getAssetFilePathBySubpath(@NonNull String assetSubpath) {
            return ROOT + "/" + assetSubpath;
        }

        @NonNull
        @Override
        public String getAssetFilePathBySubpath(@NonNull String assetSubpath, @NonNull String packageName) {
            return getAssetFilePathBySubpath("packages/" + packageName + "/" + assetSubpath);
        }
    }
}
