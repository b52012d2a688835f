// Stand-in for the Flutter embedding (io.flutter): the engine's plugin registry and activity attachment.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import io.flutter.plugin.common.PluginRegistry.UserLeaveHintListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only activity attachment is handled here; the real registry also implements the service,
 * broadcast receiver and content provider control surfaces and attaches plugins that are aware of
 * those components.
 */
public class FlutterEngineConnectionRegistry implements PluginRegistry, ActivityControlSurface {
    private static final String TAG = "FlutterEngineCxnRegstry";

    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<? extends FlutterPlugin>, ActivityAware> activityAware = new LinkedHashMap<>();
    @Nullable private Binding activityBinding;

    FlutterEngineConnectionRegistry(@NonNull FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    // ---- PluginRegistry

    @Override
    public synchronized void add(@NonNull FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            ActivityAware aware = (ActivityAware) plugin;
            activityAware.put(plugin.getClass(), aware);
            if (activityBinding != null) aware.onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public void add(@NonNull Set<FlutterPlugin> plugins) {
        for (FlutterPlugin p : plugins) add(p);
    }

    @Override
    public synchronized boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Nullable
    @Override
    public synchronized FlutterPlugin get(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    @Override
    public synchronized void remove(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin = plugins.get(pluginClass);
        if (plugin == null) return;
        ActivityAware aware = activityAware.remove(pluginClass);
        if (aware != null && activityBinding != null) aware.onDetachedFromActivity();
        plugin.onDetachedFromEngine(pluginBinding);
        plugins.remove(pluginClass);
    }

    @Override
    public void remove(@NonNull Set<Class<? extends FlutterPlugin>> pluginClasses) {
        for (Class<? extends FlutterPlugin> c : pluginClasses) remove(c);
    }

    @Override
    public synchronized void removeAll() {
        for (Class<? extends FlutterPlugin> c : new ArrayList<>(plugins.keySet())) remove(c);
    }

    /** Registered plugins in registration order. */
    @NonNull
    public synchronized List<FlutterPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    // ---- ActivityControlSurface

    @Override
    public synchronized void attachToActivity(@NonNull Activity activity, @NonNull Lifecycle lifecycle) {
        if (activityBinding != null) detachFromActivity();
        // Nothing else is attached along with the activity; the real registry also hands it to the
        // engine's platform views controller.
        activityBinding = new Binding(activity, lifecycle);
        // After detachFromActivityForConfigChanges this still calls onAttachedToActivity. The real
        // registry remembers that detach and calls onReattachedToActivityForConfigChanges instead;
        // here that path needs reattachToActivityForConfigChanges.
        for (ActivityAware aware : new ArrayList<>(activityAware.values())) aware.onAttachedToActivity(activityBinding);
    }

    /** Re-attaches after a configuration change (the plugins get onReattachedToActivityForConfigChanges). */
    public synchronized void reattachToActivityForConfigChanges(@NonNull Activity activity, @NonNull Lifecycle lifecycle) {
        activityBinding = new Binding(activity, lifecycle);
        for (ActivityAware aware : new ArrayList<>(activityAware.values())) {
            aware.onReattachedToActivityForConfigChanges(activityBinding);
        }
    }

    @Override
    public synchronized void detachFromActivityForConfigChanges() {
        if (activityBinding == null) return;
        for (ActivityAware aware : new ArrayList<>(activityAware.values())) aware.onDetachedFromActivityForConfigChanges();
        activityBinding = null;
    }

    @Override
    public synchronized void detachFromActivity() {
        if (activityBinding == null) return;
        for (ActivityAware aware : new ArrayList<>(activityAware.values())) aware.onDetachedFromActivity();
        activityBinding = null;
    }

    public synchronized boolean isAttachedToActivity() {
        return activityBinding != null;
    }

    @Nullable
    public synchronized ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Binding b = current();
        // With no activity attached this returns false silently, where the real registry also logs
        // an error; the three callbacks below are quiet in the same way.
        if (b == null) return false;
        boolean handled = false;
        for (RequestPermissionsResultListener l : b.permissionListeners) {
            handled = l.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Binding b = current();
        if (b == null) return false;
        boolean handled = false;
        for (ActivityResultListener l : b.activityResultListeners) {
            handled = l.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        Binding b = current();
        if (b == null) return;
        for (NewIntentListener l : b.newIntentListeners) l.onNewIntent(intent);
    }

    @Override
    public void onUserLeaveHint() {
        Binding b = current();
        if (b == null) return;
        for (UserLeaveHintListener l : b.userLeaveHintListeners) l.onUserLeaveHint();
    }

    void destroy() {
        detachFromActivity();
        removeAll();
    }

    private synchronized Binding current() {
        return activityBinding;
    }

    private static final class Binding implements ActivityPluginBinding {
        final Activity activity;
        final HiddenLifecycleReference lifecycle;
        /**
         * These lists keep duplicates, so a listener added twice is called twice; the real binding
         * keeps its listeners in sets.
         */
        final List<RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();
        final List<ActivityResultListener> activityResultListeners = new CopyOnWriteArrayList<>();
        final List<NewIntentListener> newIntentListeners = new CopyOnWriteArrayList<>();
        final List<UserLeaveHintListener> userLeaveHintListeners = new CopyOnWriteArrayList<>();

        Binding(Activity activity, Lifecycle lifecycle) {
            this.activity = activity;
            this.lifecycle = new HiddenLifecycleReference(lifecycle);
        }

        @NonNull
        @Override
        public Activity getActivity() {
            return activity;
        }

        @NonNull
        @Override
        public Object getLifecycle() {
            return lifecycle;
        }

        @Override
        public void addRequestPermissionsResultListener(@NonNull RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(@NonNull RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }

        @Override
        public void addActivityResultListener(@NonNull ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(@NonNull ActivityResultListener listener) {
            activityResultListeners.remove(listener);
        }

        @Override
        public void addOnNewIntentListener(@NonNull NewIntentListener listener) {
            newIntentListeners.add(listener);
        }

        @Override
        public void removeOnNewIntentListener(@NonNull NewIntentListener listener) {
            newIntentListeners.remove(listener);
        }

        @Override
        public void addOnUserLeaveHintListener(@NonNull UserLeaveHintListener listener) {
            userLeaveHintListeners.add(listener);
        }

        @Override
        public void removeOnUserLeaveHintListener(@NonNull UserLeaveHintListener listener) {
            userLeaveHintListeners.remove(listener);
        }
    }
}
