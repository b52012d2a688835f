/*
 * Drives CompareExoPlayerPlugin over its method channel as Dart would. The media is a generated
 * MP4 written to the cache dir after AVC codecs are published; the assertions read it back as 1 s
 * long, 64 by 48, at 10 fps. Calls that answer later go through send with a callback. runUntil
 * advances the main looper in 10 ms steps, with short real sleeps so the player threads and the
 * progress loop can keep up. Progress maps arriving on the per-texture progress channel collect in
 * events, where progressFell and lastProgress read them. init is the shared setup: it takes one
 * texture id, runs initAsset, then listens for progress.
 */
package app.obtalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import androidx.lifecycle.Lifecycle;
import app.videoplayer.VideoPlayerManager;
import com.pf.common.PfCommons;
import io.flutter.embedding.android.ActivityLifecycle;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import device.DeviceMedia;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompareExoPlayerPluginTest {
    private static final String CH = "plugins.ycvbeauty/compare_exo_video_utils";
    private final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    private final DartSide dart = new DartSide(engine).timeout(-1).notImplementedAs(DartSide.NO_REPLY);
    /**
     * Receives the maps the plugin emits on the progress channel once init has listened to it, and
     * progressFell and lastProgress read them in arrival order.
     */
    private final List<Object> events = dart.events;
    private File video;

    @Before
    public void setUp() throws Exception {
        // The codecs must be published before the players are created, so that they can decode the
        // generated clip.
        DeviceMedia.publishAvcCodecs();
        video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(DeviceMedia.mp4(10, 100, 64, 48));
        }
        engine.getPlugins().add(new CompareExoPlayerPlugin());
        dart.collect();
    }

    @After
    public void tearDown() {
        // Destroying the engine detaches the plugin after each test.
        engine.destroy();
    }

    @Test
    public void initAssetRepliesWithInfoOfBothVideos() {
        // videoNum 2 asks for ids for both the main and the compared player, and initAsset then
        // hands both back along with two source paths.
        Map<?, ?> ids = (Map<?, ?>) call("getTextureId", Map.of("textureId", -1, "compareTextureId", -1, "videoNum", 2));
        Object[] info = new Object[1];
        send("initAsset", Map.of("textureId", ids.get("textureId"), "compareTextureId", ids.get("compareTextureId"),
                "sourceType", "path", "source", List.of(video.getPath(), video.getPath())), r -> info[0] = r);
        // The info reply arrives asynchronously, once the players have read the files, so the test
        // waits up to 5 s for it.
        runUntil(() -> info[0] != null, 5000);
        // Both players open the same file, so every compared value equals its main counterpart.
        assertEquals(Map.of("duration", 1.0, "width", 64.0, "height", 48.0, "videoFps", 10.0, "comparedWidth", 64.0,
                "comparedHeight", 48.0, "comparedDuration", 1.0, "comparedSrcDuration", 1.0, "comparedFps", 10.0), info[0]);
    }

    @Test
    public void mediaUrlIsOpenedThroughItsUri() {
        PfCommons.init(RuntimeEnvironment.getApplication(), List.of());
        init("mediaUrl", android.net.Uri.fromFile(video).toString());
    }

    @Test
    public void playSendsProgressAndRewindsAtTheEnd() {
        init("path", video.getPath());
        assertEquals(true, call("play", null));
        // Progress rises past the middle; at the end both players are sought back to 0 and keep playing.
        runUntil(this::progressFell, 3000);
        // The wait may simply time out, so the condition is asserted again afterwards.
        assertTrue(progressFell());
    }

    @Test
    public void seekMovesProgressAndSpeedScalesIt() {
        init("path", video.getPath());
        assertEquals(true, call("seek", Map.of("milliseconds", 500)));
        // Seeking to 500 ms in the 1 s clip gives progress 0.5.
        runUntil(() -> lastProgress() == 0.5, 2000);
        assertEquals(0.5, lastProgress(), 0);
        assertEquals(true, call("setSpeed", Map.of("speed", 2.0)));
        // At speed 2.0 the same position reports 0.5 / 2 = 0.25, so progress is scaled by the
        // speed.
        runUntil(() -> lastProgress() == 0.25, 2000);
        assertEquals(0.25, lastProgress(), 0);
    }

    @Test
    public void pauseStopsProgressAndMuteSilencesTheMainPlayer() throws Exception {
        init("path", video.getPath());
        call("play", null);
        runUntil(() -> lastProgress() > 0.2, 2000);
        assertEquals(true, call("pause", null));
        // The first 300 ms lets any report already in flight arrive; if progress is unchanged
        // after the second 300 ms, the player really is paused.
        runUntil(() -> false, 300);
        double paused = lastProgress();
        runUntil(() -> false, 300);
        assertEquals(paused, lastProgress(), 0);
        assertEquals(true, call("mute", Map.of("isMuted", true)));
        // mainPlayer is a private static field, hence reflection and get(null), so that muting can
        // be checked through the underlying player's volume.
        java.lang.reflect.Field main = app.videoplayer.VideoPlayerManager.class.getDeclaredField("mainPlayer");
        main.setAccessible(true);
        assertEquals(0f, ((app.videoplayer.PlayerWrapper) main.get(null)).getPlayer().getVolume(), 0);
        assertEquals(true, call("setLoop", Map.of("textureId", 0, "loop", true)));
    }

    @Test
    public void missingFileGetsNoReplyAndClearStillWorks() {
        Map<?, ?> ids = (Map<?, ?>) call("getTextureId", Map.of("textureId", -1, "compareTextureId", -1, "videoNum", 1));
        // The sentinel survives only if initAsset never calls back, which is the expected result
        // for a missing file.
        Object[] info = new Object[] {"no reply"};
        send("initAsset", Map.of("textureId", ids.get("textureId"), "compareTextureId", -1, "sourceType", "path",
                "source", List.of(new File(video.getParent(), "gone.mp4").getPath())), r -> info[0] = r);
        // ExoPlayer gives up on the source (playback error, state idle) within these 8 s of player time.
        runUntil(() -> false, 8000);
        assertEquals("no reply", info[0]);
        // After the failed load, clear still answers true and a normal init succeeds again.
        assertEquals(true, call("clear", null));
        init("path", video.getPath());
    }

    @Test
    public void activityPausePausesAndResumeResumes() {
        ActivityLifecycle[] lifecycle = new ActivityLifecycle[1];
        // The lifecycle's owner lambda must return the lifecycle itself, so the array lets the
        // lambda refer to the object before construction finishes.
        lifecycle[0] = new ActivityLifecycle(() -> lifecycle[0]);
        engine.getActivityControlSurface().attachToActivity(Robolectric.buildActivity(Activity.class).get(), lifecycle[0]);
        init("path", video.getPath());
        call("play", null);
        runUntil(() -> lastProgress() > 0.2, 2000);
        // ON_PAUSE stops the main player before the call returns, which is why it is asserted at
        // once; resuming may take a while, hence the wait that follows.
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        assertFalse(VideoPlayerManager.INSTANCE.isMainPlaying());
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        runUntil(VideoPlayerManager.INSTANCE::isMainPlaying, 1000);
        assertTrue(VideoPlayerManager.INSTANCE.isMainPlaying());
    }

    // --- helpers ---

    /** getTextureId, initAsset of one path until its info arrives, then listens to the progress channel. */
    private void init(String sourceType, String source) {
        Map<?, ?> ids = (Map<?, ?>) call("getTextureId", Map.of("textureId", -1, "compareTextureId", -1, "videoNum", 1));
        Object[] info = new Object[1];
        send("initAsset", Map.of("textureId", ids.get("textureId"), "compareTextureId", -1, "sourceType", sourceType,
                "source", List.of(source)), r -> info[0] = r);
        runUntil(() -> info[0] != null, 5000);
        assertEquals(1.0, ((Map<?, ?>) info[0]).get("duration"));
        // The progress channel's name ends with the texture id, so each texture streams its own
        // events.
        dart.send("plugins.ycvbeauty/compare_exo_video_player_progress" + ids.get("textureId"), "listen", ids.get("textureId"), null);
    }

    /**
     * Walks the events in order, keeping the last progress value seen. At the first drop it
     * returns whether the value before the drop was above 0.5. For example, 0.3, 0.7, 0.0 gives
     * true, while 0.2, 0.1 gives false at once. Events without progress are skipped.
     */
    private boolean progressFell() {
        double max = -1;
        for (Object event : events) {
            Double progress = (Double) ((Map<?, ?>) event).get("progress");
            if (progress != null && progress < max) return max > 0.5;
            if (progress != null) max = progress;
        }
        return false;
    }

    /**
     * Returns the newest progress value, or -1 if none has arrived yet.
     */
    private double lastProgress() {
        for (int i = events.size() - 1; i >= 0; i--) {
            Object progress = ((Map<?, ?>) events.get(i)).get("progress");
            if (progress != null) return (Double) progress;
        }
        return -1;
    }

    private Object call(String method, Object args) {
        return dart.call(CH, method, args);
    }

    private void send(String method, Object args, java.util.function.Consumer<Object> onResult) {
        dart.send(CH, method, args, onResult);
    }

    /** Lets the main looper, the player's threads and the progress loop run until done or the time is up. */
    private static void runUntil(BooleanSupplier done, long ms) {
        // ms counts looper time in 10 ms steps, so 8000 means 800 steps, and the loop ends early
        // once done is true.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real 2 ms sleep gives the player's background threads time, since idling the
                // looper alone would not advance them.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
