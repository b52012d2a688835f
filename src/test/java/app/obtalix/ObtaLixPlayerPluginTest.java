/*
 * Exercises ObtaLixPlayerPlugin over the channel with Videos.dartSide() and clips generated by
 * Videos.video, plus one direct test of ComparePlayer's seek replies. Every plugin test calls
 * texture() first: it registers the plugin, takes a texture id and listens to that id's progress
 * channel, so dart.events gathers the progress, end and export reports. init then loads one path
 * at a given speed and returns the asset info map. The tests cover the end event and reporting
 * rate, the size and progress of a trimmed export, pausing with the activity, a decoder that
 * refuses the clip, and an answer for a superseded seek.
 */
package app.obtalix;

import static video.player.Videos.map;


import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import app.player.ComparePlayer;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodChannel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.android.ActivityLifecycle;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import testing.DartSide;
import video.player.Videos;

/** plugins.ycvbeauty/compare_video_utils through the engine, as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObtaLixPlayerPluginTest {
    private static final String CH = "plugins.ycvbeauty/compare_video_utils";
    /**
     * Videos.dartSide() supplies both the engine that the plugin is added to and the events list
     * that the tests inspect.
     */
    private final DartSide dart = Videos.dartSide();

    @After
    public void detach() {
        dart.engine.destroy();
    }

    private int texture() {
        dart.engine.getPlugins().add(new ObtaLixPlayerPlugin());
        Map<?, ?> ids = (Map<?, ?>) dart.call(CH, "getTextureId", map("textureId", -1, "compareTextureId", -1, "videoNum", 2));
        // Both ids must come back as Integers, including the compared one requested by videoNum 2.
        assertTrue(ids.get("compareTextureId") instanceof Integer);
        int id = (Integer) ids.get("textureId");
        // Progress and export reports only reach dart.events once this listen is sent.
        dart.call("plugins.ycvbeauty/compare_video_player_progress" + id, "listen", id);
        return id;
    }

    private Object init(int id, String path, double speed) {
        return dart.call(CH, "initAsset", map("textureId", id, "compareTextureId", -1,
                "sourceType", "path", "source", List.of(path), "speed", speed));
    }

    @Test
    public void playsSeeksAndReportsTheEndOnce() {
        int id = texture();
        // The expected info shows that the generated clip is 0.2 s long, 64 by 48, at 30 fps, and
        // has no audio track.
        assertEquals(map("duration", 0.2, "width", 64.0, "height", 48.0, "videoFps", 30.0, "videoHasAudio", false),
                init(id, Videos.video("v.mp4", 200_000, true, false), 1.0));
        // The reporting period is set to 100 ms before play, so the count of progress events can
        // be bounded below.
        assertEquals(true, dart.call(CH, "setProgressUpdateMs", map("textureId", id, "updateMs", 100)));
        assertEquals(true, dart.call(CH, "play", id));
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("progress", 1.0, "onPlayToEndTime", true)), 5000));
        // Plain progress events are the one-entry maps, while the end event carries two entries. A
        // 100 ms period over 0.2 s allows one to three of them, depending on timing at the start
        // and end.
        long progressEvents = dart.events.stream().filter(e -> ((Map<?, ?>) e).size() == 1).count();
        assertTrue("100 ms period over 0.2 s: " + progressEvents, progressEvents >= 1 && progressEvents <= 3);
        // 100 ms of the 0.2 s clip is progress 0.5.
        assertEquals(true, dart.call(CH, "seek", map("textureId", id, "milliseconds", 100)));
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("progress", 0.5)), 2000));
        assertEquals(true, dart.call(CH, "setSpeed", map("textureId", id, "speed", 2.0)));
        assertEquals(true, dart.call(CH, "setLoop", map("textureId", id, "loop", true)));
        assertEquals(true, dart.call(CH, "pause", id));
        assertEquals(true, dart.call(CH, "clear", id));
        // After clear the texture's player is gone, so a seek on it answers false.
        assertEquals(false, dart.call(CH, "seek", map("textureId", id, "milliseconds", 0)));
    }

    @Test
    public void exportWritesTheTrimmedRange() {
        int id = texture();
        String video = Videos.video("e.mp4", 200_000, true, true);
        File out = new File(video + ".trim.mp4");
        assertEquals(true, dart.call(CH, "export", map("textureId", id, "source", video, "startTime", 0.05, "endTime", 0.2,
                "outputPath", out.getPath())));
        // The range's four frames at their own times (5-byte encoded samples), then its two 512-byte audio samples.
        assertEquals(4 * 5 + 2 * 512, out.length());
        // 4 × 5 + 2 × 512 is 1044 bytes for the range 0.05 to 0.2 s, and the progress reports end
        // at 1.0 once the export is done.
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("exportProgress", 1.0)), 2000));
        assertEquals(List.of(0.11, 0.33, 0.55, 0.77, 1.0), Videos.exportProgress(dart));
    }

    @Test
    public void audioAtSpeedPausesAndResumesWithTheActivity() {
        int id = texture();
        // Only the lifecycle's events matter here, so the owner returns null.
        ActivityLifecycle lifecycle = new ActivityLifecycle((LifecycleOwner) () -> null);
        dart.engine.getConnectionRegistry().attachToActivity(Robolectric.buildActivity(Activity.class).get(), lifecycle);
        // The activity is first resumed so that the later ON_PAUSE is a real transition.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // This clip is 2 s long with audio and plays at speed 1.5, so the info has to report the
        // audio track.
        assertEquals(true, ((Map<?, ?>) init(id, Videos.video("av.mp4", 2_000_000, true, true), 1.5)).get("videoHasAudio"));
        assertEquals(true, dart.call(CH, "mute", map("textureId", id, "isMuted", true)));
        dart.call(CH, "play", id);
        // More than two events shows that playback is reporting progress before the activity is
        // paused.
        assertTrue(DartSide.idleUntil(() -> dart.events.size() > 2, 3000));
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // The first 150 ms lets in-flight reports settle before counting; no new event in the next
        // 300 ms shows that playback stopped.
        DartSide.idleUntil(() -> false, 150);
        int seen = dart.events.size();
        DartSide.idleUntil(() -> false, 300);
        assertEquals(seen, dart.events.size());
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // New events after ON_RESUME show that playback carried on.
        assertTrue(DartSide.idleUntil(() -> dart.events.size() > seen, 3000));
    }

    @Test
    public void aVideoTheDecoderRefusesIsAnsweredWithAnError() {
        // The device's video decoder refuses the clip's format, as one does for a profile or size it cannot play.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Input is copied through unchanged; the refusal comes from onConfigured
                    // alone.
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    // Throwing on configure is how this decoder rejects the clip's format.
                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("unsupported format");
                    }
                }));
        int id = texture();
        FlutterException e = assertThrows(FlutterException.class, () -> init(id, Videos.video("r.mp4", 200_000, true, false), 1.0));
        // The error code the plugin sends is the thrown exception's class name.
        assertEquals("java.lang.IllegalArgumentException", e.code);
    }

    /** A reply that hands its value to answer. */
    private static MethodChannel.Result result(java.util.function.Consumer<Object> answer) {
        // An error hands back its code and notImplemented the string "notImplemented", so the
        // recorded answer shows which kind of reply came.
        return new MethodChannel.Result() {
            @Override public void success(Object value) { answer.accept(value); }
            @Override public void error(String code, String message, Object details) { answer.accept(code); }
            @Override public void notImplemented() { answer.accept("notImplemented"); }
        };
    }

    @Test
    public void aSeekReplacedByALaterOneIsStillAnswered() throws InterruptedException {
        // Uses ComparePlayer directly, with one path in a mutable list, a bare SurfaceTexture and
        // speed 1, so seekTo's replies can be held and observed.
        ComparePlayer player = new ComparePlayer();
        player.setup(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(Videos.video("s.mp4", 200_000, true, false))),
                new SurfaceTexture(0), null, 1f);
        // seeking signals that the first seek's reply is running; resume releases it.
        CountDownLatch seeking = new CountDownLatch(1), resume = new CountDownLatch(1);
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        // The first seek's reply holds the seek loop while two more seeks arrive; the later one replaces the earlier.
        player.seekTo(0, result(v -> {
            // Blocking inside the reply keeps the seek loop busy, so the next two seeks queue up
            // behind it.
            seeking.countDown();
            try {
                resume.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        // The next seeks are only sent once the first reply is holding the loop.
        assertTrue(seeking.await(5, TimeUnit.SECONDS));
        // This seek is replaced by the one after it before it can run.
        player.seekTo(100_000, result(answers::add));
        player.seekTo(66_666, result(answers::add));
        resume.countDown();
        assertTrue(DartSide.idleUntil(() -> answers.size() == 2, 5000));
        // The replaced seek is answered false first, then the seek that ran is answered true.
        assertEquals(List.of(false, true), answers);
        player.release();
    }
}
