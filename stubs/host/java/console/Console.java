// The console start (the host's part, standing in for the Flutter tool and the Dart side): starts
// the app under Robolectric with its Application and its launcher activity (with the launch intent
// -Dlaunch gives, as JSON, or the launcher's), then reads typed lines,
// sends them through the engine's messenger as Dart would, and prints every reply, event and call
// the app makes to Dart.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import net.bradatia.notification_reactor.FirebaseMessagingServiceYCVB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String EOF = "\u0000eof";
    static final String HELP = String.join("\n",
            "Type one line per call:",
            "  <channel> <method> [json arguments]     a method call, e.g. plugins.ycvbeauty/misc_utils getBuildNumber",
            "  <channel> listen|cancel [json]          subscribe to an event channel",
            "  message <channel> [json list]           a pigeon message: numbers go as 64-bit integers, and a",
            "                                          custom class as {\"$type\": <byte>, \"fields\": [...]} (an enum: \"value\")",
            "  :intent <json>                          deliver an intent to the activity: {\"action\":..., \"type\":..., \"stream\":uri, \"data\":uri, \"extras\":{...}}",
            "  :key <keycode>                          press a key (e.g. 24 volume up, 25 volume down)",
            "  :permission grant|deny                  answer the app's pending permission request",
            "  :broadcast <action> [data uri]          send a broadcast",
            "  :volume <path> <state>                  set the storage state of a volume (e.g. unmounted)",
            "  :push <json data>                       deliver a push message (data map) to the messaging service",
            "  :token <token>                          hand the messaging service a new push token",
            "  :service <class> [action]               start and bind a service, print its binder",
            "  :notifications                          list the notifications posted",
            "  :video <name> [seconds] [audio] [picture]  make a short 30 fps video in the app's cache dir of a picture",
            "                                          file's frames (PNG/JPEG; else two blocks at 64x48), known to the",
            "                                          device's media extractor, decoder and retriever; prints its path",
            "  :image <name> <w> <h>                   write a PNG (two coloured blocks on white) in the cache dir; prints its path",
            "  :channels                               list the channels the app handles",
            "  :wait <ms>                              let the app run for a while",
            "  :quit");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
            System.exit(1);
        }
        System.exit(0);
    }

    private ActivityController<Activity> controller;
    private DartExecutor messenger;
    private long lastTick;
    private FirebaseMessagingServiceYCVB push;

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();

        keystore.AndroidKeyStoreProvider.install();
        device.DeviceMedia.publishAvcCodecs();
        String launch = System.getProperty("console.launch", "");
        start(launchIntent(launch.isBlank() ? null : intent(new JSONObject(launch))));
        out("started " + RuntimeEnvironment.getApplication().getClass().getName() + " and "
                + controller.get().getClass().getName() + (launch.isBlank() ? "" : " with " + controller.get().getIntent()
                + ", shell args " + text(((FlutterActivity) controller.get()).getFlutterEngine().getDartVmArgs()))
                + "; :help lists the commands");
        reportStartedActivities();
        lastTick = System.nanoTime();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) continue;
            if (line.equals(EOF) || line.trim().equals(":quit")) break;
            if (line.isBlank()) continue;
            try {
                handle(line.trim());
            } catch (Exception e) {
                out("! " + e);
            }
            tick();
        }
        // Let work still under way finish: stop once the app has been quiet for a second, or after five.
        long stopBy = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() - lastOutput < 1000 && System.currentTimeMillis() < stopBy) {
            Thread.sleep(20);
            tick();
        }
        controller.pause().stop().destroy();
    }

    /** The launcher's intent for this package, as a home screen would build it, or the given one sent to the launcher activity. */
    private Intent launchIntent(Intent given) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = given != null ? given : launcher;
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = (ActivityController<Activity>) Robolectric.buildActivity(type, intent);
        controller.create();
        FlutterEngine engine = ((FlutterActivity) controller.get()).getFlutterEngine();
        messenger = engine.getDartExecutor();
        messenger.setDartSide(this::fromApp);
        controller.start().postCreate(null).resume().visible();
    }

    /** Runs what the app has posted to the main thread, with the clock moving as real time does. */
    private void tick() {
        long now = System.nanoTime();
        long elapsed = Math.max(1, (now - lastTick) / 1_000_000);
        lastTick = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
    }

    @SuppressWarnings("unchecked")
    private void handle(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case ":help": out(HELP); return;
            case ":channels": out(String.join("\n", new java.util.TreeSet<>(messenger.getRegisteredChannels()))); return;
            case ":wait": {
                long until = System.currentTimeMillis() + Long.parseLong(parts[1]);
                while (System.currentTimeMillis() < until) { Thread.sleep(20); tick(); }
                return;
            }
            case ":key": {
                int code = Integer.parseInt(parts[1]);
                boolean handled = controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                out("key " + code + " handled=" + handled);
                return;
            }
            case ":broadcast": {
                Intent intent = new Intent(parts[1]);
                if (parts.length > 2) intent.setData(android.net.Uri.parse(parts[2]));
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                out("sent broadcast " + intent);
                return;
            }
            case ":volume": {
                // The device's storage: the state of the volume a path lies on (mounted, unmounted, ejecting...).
                org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(new java.io.File(parts[1]), parts[2]);
                out("volume " + parts[1] + " " + parts[2]);
                return;
            }
            case ":push": case ":token": {
                if (push == null) push = Robolectric.buildService(FirebaseMessagingServiceYCVB.class).create().get();
                if (parts[0].equals(":token")) push.onNewToken(parts.length > 1 ? parts[1] : null);
                else push.onMessageReceived(new RemoteMessage("console-" + System.currentTimeMillis(),
                        (Map<String, String>) (Map<String, ?>) json(parts.length > 1 ? line.substring(line.indexOf(' ') + 1) : "{}")));
                out("delivered " + parts[0].substring(1));
                return;
            }
            case ":service": {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(parts[1]);
                android.os.IBinder binder = Robolectric.buildService(type).create().get()
                        .onBind(new Intent(parts.length > 2 ? parts[2] : null));
                out("bound " + type.getName() + ": " + (binder == null ? "null" : binder.getInterfaceDescriptor()));
                return;
            }
            case ":notifications": {
                for (android.app.Notification n : shadowOf(RuntimeEnvironment.getApplication()
                        .getSystemService(android.app.NotificationManager.class)).getAllNotifications())
                    out("notification " + n.getChannelId() + " " + "\"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\""
                            + " " + "\"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\""
                            + (n.extras.get(android.app.Notification.EXTRA_PICTURE) != null ? " with picture" : ""));
                return;
            }
            case ":intent": {
                controller.newIntent(intent(new JSONObject(parts.length > 1 ? line.substring(line.indexOf(' ') + 1) : "{}")));
                reportStartedActivities();
                return;
            }
            case ":permission": permission(parts.length > 1 && parts[1].equals("grant")); return;
            case ":video": {
                String[] a = line.split("\\s+");
                double seconds = a.length > 2 ? Double.parseDouble(a[2]) : 1;
                boolean audio = a.length > 3 && a[3].equals("audio");
                String picture = a.length > (audio ? 4 : 3) ? a[audio ? 4 : 3] : null;
                out(device.DeviceMedia.video(a[1], (long) (seconds * 1_000_000), audio, picture));
                return;
            }
            case ":image": {
                String[] a = line.split("\\s+");
                out(device.DeviceMedia.image(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3])));
                return;
            }
            case "message": {
                if (parts.length < 2) { out("! usage: message <channel> [json list]"); return; }
                Object value = parts.length > 2 ? pigeon(json(parts[2])) : null;
                String channel = parts[1];
                if (!known(channel)) return;
                messenger.dispatchFromDart(channel, PigeonCodec.INSTANCE.encodeMessage(value),
                        reply -> out("< " + channel + " " + text(reply == null ? null : decodeMessage(reply))));
                return;
            }
            default:
        }
        if (parts[0].startsWith(":")) { out("! unknown command " + parts[0] + "; :help lists them"); return; }
        if (parts.length < 2) { out("! usage: <channel> <method> [json arguments]"); return; }
        String channel = parts[0];
        String method = parts[1];
        Object arguments = parts.length > 2 ? json(parts[2]) : null;
        if (!known(channel)) return;
        ByteBuffer call = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        messenger.dispatchFromDart(channel, call, reply -> {
            if (reply == null) {
                out("< " + channel + " " + method + ": not implemented");
                return;
            }
            try {
                out("< " + channel + " " + method + ": " + text(StandardMethodCodec.INSTANCE.decodeEnvelope(reply)));
            } catch (FlutterException e) {
                out("< " + channel + " " + method + ": error " + e.code + " " + e.getMessage() + (e.details != null ? " " + text(e.details) : ""));
            }
        });
        reportStartedActivities();
    }

    private boolean known(String channel) {
        if (messenger.hasMessageHandler(channel)) return true;
        out("! no handler on channel " + channel + " (:channels lists them)");
        return false;
    }

    private void permission(boolean grant) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null) { out("! no permission request is pending"); return; }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        out((grant ? "granted " : "denied ") + String.join(", ", request.requestedPermissions));
        reportStartedActivities();
    }

    private void reportStartedActivities() {
        tick();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            out("> started activity " + started + (started.getData() != null ? " " + started.getData() : ""));
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null && request != lastReported) {
            lastReported = request;
            out("> permission request " + request.requestCode + ": " + String.join(", ", request.requestedPermissions) + " (answer with :permission grant|deny)");
        }
    }

    private org.robolectric.shadows.ShadowActivity.PermissionsRequest lastReported;

    private Intent intent(JSONObject spec) throws Exception {
        Intent intent = new Intent(spec.optString("action", Intent.ACTION_MAIN));
        if (spec.has("type")) intent.setType(spec.getString("type"));
        if (spec.has("data")) intent.setData(android.net.Uri.parse(spec.getString("data")));
        if (spec.has("stream")) intent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(spec.getString("stream")));
        JSONObject extras = spec.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = extras.get(key);
                if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
                else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
                else intent.putExtra(key, String.valueOf(v));
            }
        }
        return intent;
    }

    /** Every message the app sends toward Dart: method calls, events and pigeon messages. */
    private void fromApp(String channel, ByteBuffer message, io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
        String shown;
        try {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message.duplicate());
            shown = "call " + call.method + " " + text(call.arguments);
        } catch (RuntimeException notACall) {
            try {
                shown = message == null ? "end of stream" : "event " + text(StandardMethodCodec.INSTANCE.decodeEnvelope(message.duplicate()));
            } catch (FlutterException e) {
                shown = "error event " + e.code + " " + e.getMessage();
            } catch (RuntimeException notAnEnvelope) {
                shown = "message " + text(decodeMessage(message));
            }
        }
        out("> " + channel + " " + shown);
        reply.reply(null);
    }

    /** Pigeon's wire form: a custom class is its type byte and its field list, an enum its type byte and raw value. */
    static final class PigeonCodec extends StandardMessageCodec {
        static final PigeonCodec INSTANCE = new PigeonCodec();

        @Override
        protected void writeValue(java.io.ByteArrayOutputStream stream, Object value) {
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("$type")) {
                Map<?, ?> custom = (Map<?, ?>) value;
                stream.write(((Number) custom.get("$type")).intValue());
                writeValue(stream, custom.containsKey("value") ? custom.get("value") : custom.get("fields"));
            } else {
                super.writeValue(stream, value);
            }
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            if ((type & 0xff) < 128) return super.readValueOfType(type, buffer);
            Object inner = readValue(buffer);
            Map<String, Object> custom = new LinkedHashMap<>();
            custom.put("$type", type & 0xff);
            custom.put(inner instanceof List ? "fields" : "value", inner);
            return custom;
        }
    }

    /** Pigeon sends every integer as a 64-bit one. */
    private static Object pigeon(Object v) {
        if (v instanceof Integer) return ((Integer) v).longValue();
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v) list.add(pigeon(e));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(e.getKey(), e.getKey().equals("$type") ? e.getValue() : pigeon(e.getValue()));
            }
            return map;
        }
        return v;
    }

    private static Object decodeMessage(ByteBuffer message) {
        try {
            return PigeonCodec.INSTANCE.decodeMessage(message.duplicate());
        } catch (RuntimeException e) {
            return "<" + message.remaining() + " bytes in another codec>";
        }
    }

    static Object json(String text) throws Exception {
        return fromJson(new JSONTokener(text).nextValue());
    }

    private static Object fromJson(Object v) throws Exception {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) return ((Long) v).intValue();
        return v;
    }

    static String text(Object v) {
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v; // a PNG shows its size from its header
            boolean png = b.length > 24 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            return "<" + b.length + " bytes" + (png ? ", PNG " + ByteBuffer.wrap(b).getInt(16) + "x" + ByteBuffer.wrap(b).getInt(20) : "") + ">";
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) list.add(java.lang.reflect.Array.get(v, i));
            return text(list);
        }
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.length() > 1) b.append(", ");
                b.append(JSONObject.quote(String.valueOf(e.getKey()))).append(": ").append(text(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (List<?>) v) {
                if (b.length() > 1) b.append(", ");
                b.append(text(e));
            }
            return b.append(']').toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        return String.valueOf(v);
    }

    private static volatile long lastOutput = System.currentTimeMillis();

    private static synchronized void out(String line) {
        lastOutput = System.currentTimeMillis();
        System.out.println(line);
        System.out.flush();
    }
}
