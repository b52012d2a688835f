/*
 * Drives the video player plugin through a real engine the way Dart would. Each test registers the
 * plugins, gets a texture id, listens on that id's progress channel, then calls methods on the
 * plugin channel and waits for the events it collects. Videos are files registered with
 * Robolectric's media extractor, so their size, rate and duration come from the formats the tests
 * give. The tests cover playback and seeking, a failing source, HDR input, audio and the activity
 * lifecycle, export, and info and thumbnail queries.
 */
package video.player;

import static video.player.Videos.map;


import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.android.ActivityLifecycle;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import testing.DartSide;

/** pf_flutter_video_player through the engine, as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerPluginTest {
    private static final String CH = "pf_flutter_video_player";
    /**
     * JUnit builds a new test instance for each test, so every test gets its own engine and event
     * list here.
     */
    private final DartSide dart = Videos.dartSide();

    @After
    public void detach() {
        // Pairs with the per-instance engine above, so no engine outlives its test.
        dart.engine.destroy();
    }

    private int texture() {
        // Registration must come before the first call on CH, which is why every test starts with
        // texture().
        GeneratedPluginRegistrant.registerWith(dart.engine);
        // Both ids go in as -1; the reply's textureId keys every later call and names the progress
        // channel.
        Map<?, ?> ids = (Map<?, ?>) dart.call(CH, "getTextureId", map("textureId", -1, "compareTextureId", -1, "videoNum", 1));
        int id = (Integer) ids.get("textureId");
        // Without this subscription, playback events never reach dart.events and the idleUntil
        // waits below would time out.
        dart.call(CH + "_progress" + id, "listen", id);
        return id;
    }

    /**
     * A single path source goes as two parallel one-element lists; the reply is the clip's info
     * map, or a FlutterException on failure.
     */
    private Object init(int id, String path) {
        return dart.call(CH, "initAsset", map("textureId", id, "compareTextureId", -1,
                "sourceType", List.of("path"), "source", List.of(path)));
    }

    @Test
    public void playsSeeksAndReportsTheEnd() {
        int id = texture();
        // 200_000 us reads back as 0.2 s, and 64x48 at 30 fps with no audio is exactly the format
        // Videos.video registers.
        assertEquals(map("duration", 0.2, "width", 64.0, "height", 48.0, "videoFps", 30.0, "videoHasAudio", false),
                init(id, Videos.video("v.mp4", 200_000, true, false)));
        assertEquals(true, dart.call(CH, "play", id));
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("onPlayToEndTime", true)), 5000));
        assertTrue(dart.events.stream().anyMatch(e -> ((Map<?, ?>) e).containsKey("progress")));
        assertEquals(true, dart.call(CH, "pause", id));
        // 100 ms into the 200 ms clip gives progress 100 / 200 = 0.5, which the next line waits
        // for.
        assertEquals(true, dart.call(CH, "seek", map("textureId", id, "milliseconds", 100)));
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("progress", 0.5)), 2000));
        assertEquals(true, dart.call(CH, "setLoop", map("textureId", id, "loop", true)));
        // After clear, the texture no longer takes a seek and answers false.
        assertEquals(true, dart.call(CH, "clear", id));
        assertEquals(false, dart.call(CH, "seek", map("textureId", id, "milliseconds", 0)));
    }

    @Test
    public void quickSeeksAreAllAnsweredAndTheLastOneLands() {
        int id = texture();
        init(id, Videos.video("s.mp4", 1_000_000, true, false));
        // This list allows adds from the reply callbacks while the test thread polls its size.
        List<Object> replies = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Five seeks (100 to 500 ms) are sent at once, none waiting for the one before.
        for (int ms = 100; ms <= 500; ms += 100) {
            dart.send(CH, "seek", map("textureId", id, "milliseconds", ms), replies::add);
        }
        // Every seek is answered, including those a later seek overtook.
        assertTrue(DartSide.idleUntil(() -> replies.size() == 5, 3000));
        // Only the last seek must land: 500 ms of the 1 s clip is progress 0.5.
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("progress", 0.5)), 2000));
    }

    @Test
    public void missingFileIsRefusedAndTheChannelAnswersTheNextClip() {
        // This path is never registered with the extractor.
        String missing = RuntimeEnvironment.getApplication().getCacheDir() + "/missing.mp4";
        int first = texture();
        // The error code carries the exception's class name.
        assertEquals("java.io.IOException", assertThrows(FlutterException.class, () -> init(first, missing)).code);
        // A new texture initialises normally after the failed one.
        assertEquals(map("duration", 0.2, "width", 64.0, "height", 48.0, "videoFps", 30.0, "videoHasAudio", false),
                init(texture(), Videos.video("v.mp4", 200_000, true, false)));
    }

    @Test
    public void hdrSourceIsPreparedThroughTheToneMapper() {
        int id = texture();
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/hdr.mp4";
        // HEVC tagged BT.2020 with HLG transfer is registered by hand, since Videos.video only
        // makes AVC tracks.
        MediaFormat v = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 64, 48);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        v.setLong(MediaFormat.KEY_DURATION, 200_000);
        v.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
        v.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), v, new byte[512 * 6]);
        // The decoder is configured on the frame thread once the shaders load from assets.
        assertEquals(64.0, ((Map<?, ?>) init(id, path)).get("width"));
        assertEquals(true, dart.call(CH, "play", id));
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("onPlayToEndTime", true)), 5000));
    }

    @Test
    public void audioSourceMutesAndActivityPauseStopsPlayback() {
        int id = texture();
        // The owner returns no lifecycle; the ActivityLifecycle built on it is driven by hand
        // below.
        LifecycleOwner owner = () -> null;
        ActivityLifecycle lifecycle = new ActivityLifecycle(owner);
        // Attaching an activity with this lifecycle is what lets the pause and resume events reach
        // the plugin.
        dart.engine.getConnectionRegistry().attachToActivity(Robolectric.buildActivity(android.app.Activity.class).get(), lifecycle);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // The added audio track shows up as videoHasAudio true.
        assertEquals(true, ((Map<?, ?>) init(id, Videos.video("av.mp4", 2_000_000, true, true))).get("videoHasAudio"));
        assertEquals(true, dart.call(CH, "mute", map("textureId", id, "isMuted", true)));
        dart.call(CH, "play", id);
        // More than two events means progress reports are flowing.
        assertTrue(DartSide.idleUntil(() -> dart.events.size() > 2, 3000));
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // The first 150 ms lets the pause settle; if no event arrives in the 300 ms after the
        // count, playback has stopped.
        DartSide.idleUntil(() -> false, 150);
        int seen = dart.events.size();
        DartSide.idleUntil(() -> false, 300);
        assertEquals(seen, dart.events.size());
    }

    @Test
    public void activityResumeRestartsThePlaybackItPaused() {
        int id = texture();
        ActivityLifecycle lifecycle = new ActivityLifecycle((LifecycleOwner) () -> null);
        dart.engine.getConnectionRegistry().attachToActivity(Robolectric.buildActivity(android.app.Activity.class).get(), lifecycle);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        init(id, Videos.video("r.mp4", 2_000_000, true, false));
        dart.call(CH, "play", id);
        assertTrue(DartSide.idleUntil(() -> dart.events.size() > 2, 3000));
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        DartSide.idleUntil(() -> false, 150);
        int seen = dart.events.size();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // New events after ON_RESUME show playback restarted.
        assertTrue(DartSide.idleUntil(() -> dart.events.size() > seen, 3000));
    }

    @Test
    public void exportWritesTheTrimmedRangeOrStopsWithTheMappedError() {
        int id = texture();
        String video = Videos.video("e.mp4", 200_000, true, true);
        init(id, video);
        File out = new File(video + ".out/trim.mp4");
        // n.m4a has only an audio track.
        Map<String, Object> args = map("textureId", id, "source", Videos.video("n.m4a", 1_000_000, false, true),
                "startTime", 0.05, "endTime", 0.2, "outputPath", out.getPath(), "targetFps", 24.0);
        // The audio-only source fails with this mapped code, and the output file is left
        // uncreated.
        assertEquals("app.render2.ExportException", assertThrows(FlutterException.class, () -> dart.call(CH, "export", args)).code);
        assertFalse(out.exists());
        args.put("source", video);
        // With the video file as source the same arguments succeed.
        assertEquals(true, dart.call(CH, "exportWithAbsolutePath", args));
        // Frames at 66.7, 100, 133.3 and 166.7 ms fill the 24 fps slots 0, 41.7 and 83.3 ms after the start:
        // three encoded samples (5 bytes each), then the two 512-byte audio samples of the range.
        assertEquals(3 * 5 + 2 * 512, out.length());
        assertTrue(DartSide.idleUntil(() -> dart.events.contains(map("exportProgress", 1.0)), 2000));
        // Progress arrives in these steps and ends at 1.0.
        assertEquals(List.of(0.11, 0.33, 0.55, 1.0), Videos.exportProgress(dart));
        // Cancelling after the export has finished still answers true.
        assertEquals(true, dart.call(CH, "cancelExport", id));
    }

    @Test
    public void reportsInfoThumbnailsAndTranscodeNeeds() throws Exception {
        // Called only to register the plugins; the id is not needed.
        texture();
        String video = Videos.video("i.mp4", 1_000_000, true, true);
        DataSource ds = DataSource.toDataSource(video);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The retriever holds this 8x6 frame at 500_000 us, that is 500 ms.
        ShadowMediaMetadataRetriever.addFrame(ds, 500_000, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        Map<?, ?> info = (Map<?, ?>) dart.call(CH, "getVideoInfoByPath", map("path", video, "detail", true));
        assertEquals(1920.0, info.get("width"));
        // The retriever's 1000 ms comes back as 1.0 seconds.
        assertEquals(1.0, info.get("duration"));
        // The retriever is given no frame rate, and this 30 matches the track format's 30 fps.
        assertEquals(30.0, info.get("frameRate"));
        // The 1920-wide source fits maxResolution 1920 at the 30 fps target, so no transcode is
        // needed; under the 1280 cap below it is.
        assertEquals(false, dart.call(CH, "needTranscode", map("videoPath", video, "isMp4", true, "targetFps", 30, "maxResolution", 1920)));
        assertEquals(true, dart.call(CH, "needTranscode", map("videoPath", video, "isMp4", true, "maxResolution", 1280)));
        assertEquals(true, dart.call(CH, "isVideoCodecSupported", map("id", "1", "title", "i.mp4", "relativePath", new File(video).getParent())));
        // timeMs 500 matches the registered frame, so the 8x6 bitmap comes back as bytes.
        byte[] frame = (byte[]) dart.call(CH, "getThumb", map("video", video, "timeMs", 500, "quality", 80));
        assertEquals(8, BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth());
        File png = new File(new File(video).getParent(), "p.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The 40x30 picture bounded by 20x15 scales by half, giving width 20.
        byte[] thumb = (byte[]) dart.call(CH, "getThumb", map("video", png.getPath(), "maxw", 20, "maxh", 15, "quality", 80));
        assertEquals(20, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        // An empty time list gives an empty result.
        assertEquals(List.of(), dart.call(CH, "getThumbnailsByCodec", map("video", video, "timeMsList", List.of())));
        // The device's 64x48 video of a red and a blue block on white: each decoded frame becomes a JPEG of that picture.
        String clip = device.DeviceMedia.video("blocks.mp4", 1_000_000, false, null);
        List<?> jpegs = (List<?>) dart.call(CH, "getThumbnailsByCodec", map("video", clip, "timeMsList", List.of(0, 500),
                "maxw", 32, "maxh", 24, "quality", 90));
        // One JPEG per requested time.
        assertEquals(2, jpegs.size());
        java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream((byte[]) jpegs.get(1)));
        assertEquals(32, jpeg.getWidth());
        // Each point pairs x and y with the expected colour: inside the red block, inside the blue
        // block and in the white top margin.
        for (int[] at : new int[][] {{7, 12, 0xC82828}, {24, 12, 0x2828C8}, {16, 2, 0xFFFFFF}}) {
            int rgb = jpeg.getRGB(at[0], at[1]);
            // Shifts 0, 8 and 16 compare the blue, green and red bytes, each within 24 to allow
            // for JPEG loss.
            for (int shift = 0; shift <= 16; shift += 8) assertEquals(at[2] >> shift & 0xFF, rgb >> shift & 0xFF, 24);
        }
    }
}
