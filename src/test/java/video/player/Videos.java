package video.player;

import android.media.MediaFormat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Video files for the players' tests, registered with Robolectric's extractor. */
public final class Videos {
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
