/*
 * Checks that StorageMonitorPlugin reports a media eject to Dart only while notify is on and only
 * for a volume that is no longer mounted. Dart's notify call turns listening on or off. Ejects are
 * broadcast on the application, and the main looper is drained so receivers run. Calls the plugin
 * sends on the notify channel are decoded and kept.
 */
package storage.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class StorageMonitorPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FlutterEngine engine = new FlutterEngine(app);

    private void notify(boolean on) throws InterruptedException {
        new DartSide(engine).send("plugins.ycvbeauty/storage_monitor", "notify", Collections.singletonMap("notify", on), null);
        Thread.sleep(300); // the plugin (un)registers on its own executor
    }

    private void eject(String path) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file://" + path)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ejectOfUnmountedVolumeReachesDartWhileNotifying() throws Exception {
        engine.getPlugins().add(new StorageMonitorPlugin(app));
        List<MethodCall> calls = new ArrayList<>();
        engine.getDartExecutor().setDartSide((channel, message, reply) -> {
            if (channel.equals("plugins.ycvbeauty/storage_monitor/notify"))
                calls.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message));
        });
        // Set before any eject, so the plugin reads usb1 as unmounted and sd2 as mounted.
        ShadowEnvironment.setExternalStorageState(new File("/storage/usb1"), Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageState(new File("/storage/sd2"), Environment.MEDIA_MOUNTED);
        eject("/storage/usb1"); // not listening yet
        notify(true);
        eject("/storage/sd2"); // still mounted: not reported
        eject("/storage/usb1");
        notify(false);
        // notify(false) has removed the receiver, so this eject adds nothing.
        eject("/storage/usb1");
        // Of the five ejects, only the one for the unmounted volume while listening is reported.
        assertEquals(1, calls.size());
        assertEquals("change", calls.get(0).method);
        assertEquals("usb1", calls.get(0).argument("volumeName"));
    }
}
