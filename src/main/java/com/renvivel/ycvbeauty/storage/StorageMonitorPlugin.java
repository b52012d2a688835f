/*
 * Flutter plugin exposing a single "notify" method that turns SD-card eject notifications on or
 * off. Each call is handed to a shared thread pool. There, under a lock on the plugin class, it
 * starts or stops the notifier created when the engine attached. Detaching from the engine removes
 * the call handler and stops the notifier under the same lock, so detaching never interleaves with
 * a pending start or stop.
 */
package com.renvivel.ycvbeauty.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class StorageMonitorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Shared across instances: up to 11 core threads, then 11 queued tasks, then extra threads up
     * to 1000 that end after 200 idle minutes.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            11, 1000, 200, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(11));

    @NonNull
    private Context context;
    @Nullable
    private MethodChannel channel;
    @Nullable
    private SdCardNotifier notifier;

    public StorageMonitorPlugin(@NonNull Context applicationContext) {
        context = applicationContext;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The binding's context replaces the one given to the constructor.
        context = binding.getApplicationContext();
        notifier = new SdCardNotifier(context, binding.getBinaryMessenger());
        channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.ycvbeauty/storage_monitor");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        synchronized (StorageMonitorPlugin.class) {
            if (notifier != null) {
                notifier.stop();
            }
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("notify".equals(call.method)) {
            // The work runs off the calling thread, and the reply below is sent without waiting
            // for it, so Dart learns nothing about when listening begins or whether it failed.
            companion.post(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    updateNotifier();
                    return Unit.INSTANCE;
                }

                public void updateNotifier() {
                    synchronized (StorageMonitorPlugin.class) {
                        // Only a Boolean true starts notifications; a missing argument or any
                        // other value stops them.
                        if (Objects.equals(call.argument("notify"), true)) {
                            if (notifier != null) {
                                notifier.start();
                            }
                        }
                        else {
                            if (notifier != null) {
                                notifier.stop();
                            }
                        }
                    }
                }
            });
            result.success(null);
        }
        else {
            result.notImplemented();
        }
    }

    public static final StorageMonitorPluginCompanion companion = new StorageMonitorPluginCompanion();

    public static final class StorageMonitorPluginCompanion {
        private StorageMonitorPluginCompanion() {
        }

        public void post(@NotNull Function0<Unit> runnable) {
            // Wrapped because the executor takes a Runnable, not a Kotlin function.
            executor.execute(new NotifyRunnable(runnable));
        }
    }
}
