/*
 * Turns eject broadcasts into calls on a Flutter method channel. start hooks this object into the
 * shared eject receiver as its listener, and stop detaches it; a local flag makes both idempotent.
 * On each eject, the URI's path is checked against the platform storage state. When that volume is
 * unmounted or ejecting, Dart receives a "change" call that names the volume.
 */
package com.renvivel.ycvbeauty.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;

import app.log.Logger;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;

public final class SdCardNotifier implements MediaEjectReceiver.EjectListener {

    @NonNull
    private final Context appContext;
    @NonNull
    private final MethodChannel channel;
    private boolean registered;

    public SdCardNotifier(@NonNull Context applicationContext, @NonNull BinaryMessenger messenger) {
        appContext = applicationContext;
        channel = new MethodChannel(messenger, "plugins.ycvbeauty/storage_monitor/notify");
    }

    public void start() {
        if (registered) {
            return;
        }

        MediaEjectReceiver.instance.register(appContext);
        MediaEjectReceiver.instance.setListener(this);
        registered = true;
    }

    @Override
    public void onEject(Uri uri) {
        if (uri == null) {
            return;
        }

        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("volumeName", uri.getLastPathSegment());

        String path = uri.getPath();
        if (path == null) {
            return;
        }

        String state = Environment.getExternalStorageState(new File(path));
        if ("unmounted".equals(state) || "ejecting".equals(state)) {
            Logger.log("SDCardNotifyChannel", "SDCard is unmounted");
            channel.invokeMethod("change", arguments);
        }
    }

    public void stop() {
        if (!registered) {
            return;
        }

        registered = false;
        // The listener is cleared before unregistering, so a broadcast still being delivered finds
        // no listener and sends nothing.
        MediaEjectReceiver.instance.replaceListener(null);
        MediaEjectReceiver.instance.unregister(appContext);
    }
}
