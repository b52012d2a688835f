/*
 * Tests the Firebase messaging service end to end inside an engine that has NotificationPlugin
 * registered. The engine's Dart side is replaced by a handler that decodes every method call and
 * keeps the ones the tests look at, while the shadow NotificationManager records what gets posted.
 * Messages are fed straight into onMessageReceived, and posted() polls because the picture loads
 * off the main thread. The tests check that a new token is forwarded and that a message's data
 * reaches Dart under lower-case keys. They also check the posted notification's title, text and
 * picture, and that a silent message is forwarded but never posted.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradatia.notification_reactor.FirebaseMessagingServiceYCVB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds, in arrival order, the calls the plugin sends to Dart that pass the filter in setUp.
     */
    private final List<MethodCall> toDart = new ArrayList<>();
    private FirebaseMessagingServiceYCVB service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new NotificationPlugin());
        // The handler never replies, and it keeps only onReceive calls and any call whose argument
        // is the token the tests send, so other plugin traffic is left out of toDart.
        engine.getDartExecutor().setDartSide((channel, message, reply) -> {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            if (call.method.equals("onReceive") || "tok-1".equals(call.arguments)) toDart.add(call);
        });
        // Building and creating the service runs its onCreate, just as the system would before
        // delivering any message.
        service = Robolectric.buildService(FirebaseMessagingServiceYCVB.class).create().get();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void receive(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage("m", data));
    }

    private List<Notification> posted() throws InterruptedException {
        // Tries up to 100 times at 20 ms each, about two seconds in all, and stops as soon as
        // anything is posted; idling the looper on each pass runs any post queued on the main
        // thread.
        for (int i = 0; i < 100 && notifications.getAllNotifications().isEmpty(); i++) {
            Thread.sleep(20); // the picture loads off the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        return notifications.getAllNotifications();
    }

    @Test
    public void newTokenReachesDart() {
        service.onNewToken("tok-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onToken", toDart.get(0).method);
    }

    @Test
    public void messageReachesDartAndIsPostedWithItsPicture() throws Exception {
        File png = new File(app.getCacheDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, String> data = new HashMap<>();
        // The incoming keys are capitalised, and the assertion at the end shows Dart receiving
        // only nid, iid and url, with Link renamed to url.
        data.put("Nid", "7");
        data.put("iid", "i9");
        data.put("Link", "ycvb://action/pickvideo");
        data.put("Title", "Hello");
        data.put("Msg", "Body text");
        data.put("ImageUrl", "file://" + png.getPath());
        receive(data);
        List<Notification> all = posted();
        assertEquals(1, all.size());
        assertEquals("Hello", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body text", all.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(all.get(0).extras.get(Notification.EXTRA_PICTURE));
        MethodCall call = toDart.get(0);
        assertEquals("onReceive", call.method);
        assertEquals(Map.of("nid", "7", "iid", "i9", "url", "ycvb://action/pickvideo"), call.arguments);
    }

    @Test
    public void silentMessageIsNotPostedAndOneWithoutPictureIsPostedAsText() throws Exception {
        // The silent message is still forwarded to Dart, carrying only its nid, but nothing is
        // posted for it.
        receive(Map.of("Nid", "1", "IsSilent", "true", "Msg", "quiet"));
        // This message has no Nid, iid or Link, so Dart gets an empty map; its picture cannot be
        // loaded, so it is posted as plain big text.
        receive(Map.of("Title", "T", "Msg", "plain", "ImageUrl", "file:///no/such.png"));
        List<Notification> all = posted();
        // Exactly one notification confirms that the silent message posted nothing.
        assertEquals(1, all.size());
        assertEquals("plain", all.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(all.get(0).extras.get(Notification.EXTRA_PICTURE));
        assertEquals(Map.of("nid", "1"), toDart.get(0).arguments);
        assertEquals(Map.of(), toDart.get(1).arguments);
    }
}
