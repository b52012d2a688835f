// Stand-in for the Flutter embedding (io.flutter): an Activity hosting a FlutterEngine (no Flutter UI here).
// onCreate builds the engine with getFlutterShellArgs(), attaches it to this activity, then calls
// configureFlutterEngine (default: GeneratedPluginRegistrant by reflection); callbacks go to the plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterShellArgs;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private static final String TAG = "FlutterActivity";

    /** FlutterEngineCache id under which the running activity's engine is published. */
    public static final String ENGINE_CACHE_ID = "flutter_activity";

    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);
    @Nullable private FlutterEngine flutterEngine;
    private boolean engineFromHost;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        FlutterEngine provided = provideFlutterEngine(this);
        engineFromHost = provided != null;
        // The engine comes from provideFlutterEngine or is built new; unlike Flutter's
        // FlutterActivity, no cached engine id from the intent is looked up first.
        flutterEngine = provided != null ? provided : new FlutterEngine(this, getFlutterShellArgs().toArray());
        // Unlike Flutter's FlutterActivity, which only reads the engine cache, this stub publishes
        // its own engine there under ENGINE_CACHE_ID.
        FlutterEngineCache.getInstance().put(ENGINE_CACHE_ID, flutterEngine);
        if (shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().attachToActivity(this, lifecycle);
        }
        configureFlutterEngine(flutterEngine);
    }

    /** An engine to use instead of creating one; null (default) creates a new engine. */
    @Nullable
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return null;
    }

    /** Registers the generated plugins; apps override to add their own and call super. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        if (engineFromHost) return;
        registerGeneratedPlugins(flutterEngine);
    }

    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {}

    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    public boolean shouldDestroyEngineWithHost() {
        // Unlike Flutter's FlutterActivity, this ignores the intent extra that can request
        // destroying the engine with the activity, so a host-provided engine is never destroyed
        // here.
        return !engineFromHost;
    }

    /** Calls io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine) when that class exists. */
    static void registerGeneratedPlugins(@NonNull FlutterEngine engine) {
        Method registerWith;
        try {
            Class<?> registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
            registerWith = registrant.getDeclaredMethod("registerWith", FlutterEngine.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.w(TAG, "No GeneratedPluginRegistrant found; no generated plugins registered");
            return;
        }
        try {
            registerWith.invoke(null, engine);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "GeneratedPluginRegistrant.registerWith is not accessible", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Registering the generated plugins failed", e.getCause());
        }
    }

    @NonNull
    public FlutterShellArgs getFlutterShellArgs() {
        return FlutterShellArgs.fromIntent(getIntent());
    }

    @NonNull
    public Context getContext() {
        return this;
    }

    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the lifecycle moves, whereas Flutter's activity also runs the Dart entrypoint on
        // its first start.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlutterEngine engine = flutterEngine;
        if (engine != null) {
            cleanUpFlutterEngine(engine);
            if (shouldAttachEngineToActivity()) {
                if (isChangingConfigurations()) engine.getActivityControlSurface().detachFromActivityForConfigChanges();
                else engine.getActivityControlSurface().detachFromActivity();
            }
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        if (engine != null) {
            if (FlutterEngineCache.getInstance().get(ENGINE_CACHE_ID) == engine) {
                FlutterEngineCache.getInstance().remove(ENGINE_CACHE_ID);
            }
            if (shouldDestroyEngineWithHost()) engine.destroy();
            flutterEngine = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        if (flutterEngine != null) flutterEngine.getActivityControlSurface().onNewIntent(intent);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (flutterEngine != null) flutterEngine.getActivityControlSurface().onUserLeaveHint();
    }
}
