/*
 * Receives media-eject broadcasts for file-scheme URIs and forwards the ejected volume's URI to
 * one listener. A single shared instance is registered against a context, and a static flag makes
 * repeated register or unregister calls no-ops. The listener is held statically, so each set
 * replaces the previous one. Broadcasts that arrive with no listener are only logged.
 */
package com.renvivel.ycvbeauty.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.log.Logger;

public final class MediaEjectReceiver extends BroadcastReceiver {

    public static final MediaEjectReceiver instance = new MediaEjectReceiver();
    /**
     * Static, so every caller of the singleton shares it; null means eject events are logged and
     * dropped.
     */
    private static EjectListener listener;
    private static boolean registered;

    private MediaEjectReceiver() {
    }

    public void register(@NonNull Context context) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Eject intents carry the volume's URI as data, and without a data scheme the filter would
        // not match them.
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void setListener(EjectListener listener) {
        MediaEjectReceiver.listener = listener;
    }

    public void unregister(@NonNull Context context) {
        if (!registered) {
            return;
        }

        context.unregisterReceiver(this);
        registered = false;
    }

    public void replaceListener(EjectListener listener) {
        MediaEjectReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = (intent != null) ? intent.getAction() : null;
            if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                Logger.e("StorageMonitor", "onReceive: " + action);
                if (listener != null) {
                    listener.onEject(intent.getData());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface EjectListener {
        void onEject(Uri uri);
    }
}
