package video.player;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper playing the Dart side of the players' channels on a FlutterEngine. Test classes use
 * {@code @Config(application = Application.class)}: the players need no app start.
 */
public final class Dart {
    public final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    /** Every event the platform sent, decoded. */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public Dart() {
        // Tests run on a plain Application (see @Config), so the context holder is set here.
        app.context.AppContextHolder.init(RuntimeEnvironment.getApplication(), java.util.List.of());
        engine.getDartExecutor().setDartSide((channel, message, reply) -> {
            events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message));
            reply.reply(null);
        });
    }

    /** Sends a method call as Dart would and waits for the reply; an error reply throws FlutterException. */
    public Object call(String channel, String method, Object args) {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        engine.getDartExecutor().dispatchFromDart(channel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)), reply::set);
        idleUntil(() -> reply.get() != null, 15000);
        if (reply.get() == null) throw new AssertionError("no reply to " + method);
        return StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get());
    }

    public void listen(String channel, Object args) {
        call(channel, "listen", args);
    }

    /** Runs main-looper tasks until cond holds or ms pass; returns cond. */
    public static boolean idleUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers a video file with Robolectric's extractor: 64x48, 30 fps, durationUs, optional audio. */
    public static String video(String name, long durationUs, boolean withVideo, boolean withAudio) {
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/" + name;
        DataSource ds = DataSource.toDataSource(path);
        if (withVideo) {
            MediaFormat v = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
            v.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            v.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(ds, v, new byte[512 * 6]);
        }
        if (withAudio) {
            MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            a.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(ds, a, new byte[512 * 4]);
        }
        return path;
    }
}
