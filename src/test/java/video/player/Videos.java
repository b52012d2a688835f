package video.player;

import android.media.MediaFormat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import testing.DartSide;

/** The players' tests' Dart side and video files (registered with Robolectric's extractor). */
public final class Videos {
    /** The Dart side of a new engine; the tests run on a plain Application (see @Config), so the context holder is set here. */
    public static DartSide dartSide() {
        DartSide dart = new DartSide().timeout(15_000).notImplementedAs(DartSide.NO_REPLY);
        app.context.AppContextHolder.init(RuntimeEnvironment.getApplication(), java.util.List.of());
        return dart;
    }

    /** A map of the alternating keys and values given, as a call's arguments. */
    public static java.util.Map<String, Object> map(Object... kv) {
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The export progress values sent toward Dart, in order. */
    public static java.util.List<Object> exportProgress(DartSide dart) {
        return dart.events.stream().filter(e -> ((java.util.Map<?, ?>) e).containsKey("exportProgress"))
                .map(e -> ((java.util.Map<?, ?>) e).get("exportProgress")).collect(java.util.stream.Collectors.toList());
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
