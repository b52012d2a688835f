/*
 * Robolectric tests for the background-cache channel, which writes a segmentation mask for an
 * image or video source to a given path. setUp wires the plugin into a DartSide, adds the
 * misc-utils plugin, and points the segmentation model path at a directory holding a file with the
 * model's name. That step is asserted to succeed before any startCache call. An image source gives
 * a PNG mask, while a video source gives a binary mask file whose header is read back; progress
 * events go out on a separate channel once it is listened to.
 */
package backgroundcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import testing.DartSide;
import app.plugins.MiscUtilsPlugin;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCachePluginTest {
    static final String CHANNEL = "plugins.ycvbeauty/background_cache";
    Application app;
    DartSide dart;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Uses a thirty-second reply timeout, returns failures as FlutterException values, and
        // returns not-implemented answers as null.
        dart = new DartSide(new BackgroundCachePlugin()).timeout(30_000).errorsAsValues().notImplementedAs(null);
        dart.engine.getPlugins().add(new MiscUtilsPlugin());
        File models = new File(app.getFilesDir(), "models");
        write(new File(models, "video_matting_260416.tflite"), new byte[]{1, 2, 3});
        // The directory path is passed with a trailing separator.
        assertEquals(true, dart.call("plugins.ycvbeauty/misc_utils", "setSegmentationModelPath", models.getPath() + "/"));
    }

    static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    /** A white frame with a red block in its middle: the "person" the mask must find. */
    static Bitmap frame(int w, int h) {
        // Red fills the middle half in each dimension, from w/4 to 3w/4 and from h/4 to 3h/4. For
        // example, a 64 x 48 frame has red at x 16..47 and y 12..35.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = h / 4; y < 3 * h / 4; y++) {
            for (int x = w / 4; x < 3 * w / 4; x++) bitmap.setPixel(x, y, Color.RED);
        }
        return bitmap;
    }

    /**
     * Arguments alternate key then value, so an even count is expected, and every key must be a
     * String.
     */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void imageMaskIsAPngAtFilePath() throws IOException {
        File image = new File(app.getCacheDir(), "person.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            frame(64, 48).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File mask = new File(app.getCacheDir(), "masks/person_mask.png");
        // 0 is the result for a successful image mask.
        assertEquals(0, dart.call(CHANNEL, "startCache", args("source", image.getPath(), "filePath", mask.getPath())));
        Bitmap png = BitmapFactory.decodeFile(mask.getPath());
        // The mask is 416 x 304, not the 64 x 48 size of the source.
        assertEquals(416, png.getWidth());
        assertEquals(304, png.getHeight());
        // The mask's centre falls inside the red block and is white, while a corner pixel outside
        // it is black.
        assertEquals(Color.WHITE, png.getPixel(208, 152));
        assertEquals(Color.BLACK, png.getPixel(5, 5));

        // Missing arguments and a source that isn't media come back as FlutterException values
        // carrying these codes.
        assertEquals("source_null", ((FlutterException) dart.call(CHANNEL, "startCache", args("filePath", mask.getPath()))).code);
        assertEquals("filePath_null", ((FlutterException) dart.call(CHANNEL, "startCache", args("source", image.getPath()))).code);
        assertEquals("media is null", ((FlutterException) dart.call(CHANNEL, "startCache",
                args("source", "/notes/readme.txt", "filePath", mask.getPath()))).code);
    }

    @Test
    public void videoMaskReportsProgress() throws IOException {
        File video = new File(app.getCacheDir(), "walk.mp4");
        write(video, new byte[]{0});
        DataSource source = DataSource.toDataSource(video.getPath());
        // For this data source the shadow retriever answers with a duration of 100, a frame count
        // of 2, and frames at 0 and 50,000 us.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "2");
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame(32, 24));
        ShadowMediaMetadataRetriever.addFrame(source, 50_000, frame(32, 24));
        // Sending listen on the progress channel starts progress events toward the recorded Dart
        // side.
        dart.send(CHANNEL + "_progress", "listen", null, null);

        File mask = new File(app.getCacheDir(), "walk.mask");
        assertEquals(0, dart.call(CHANNEL, "startCache", args("source", video.getPath(), "filePath", mask.getPath())));
        // DataInputStream reads big-endian: width 32, height 24, frame count 2, and then a long of
        // 0.
        try (DataInputStream in = new DataInputStream(new FileInputStream(mask))) {
            assertEquals(32, in.readInt());
            assertEquals(24, in.readInt());
            assertEquals(2, in.readInt());
            assertEquals(0L, in.readLong());
        }
        // Waits for two messages to reach the Dart side. The second decodes as a success envelope
        // to 1.0.
        DartSide.waitFor(() -> dart.toDart.size() == 2);
        Object last = StandardMethodCodec.INSTANCE.decodeEnvelope((ByteBuffer) dart.toDart.get(1)[1]);
        assertEquals(1.0, last);

        File missing = new File(app.getCacheDir(), "gone.mp4");
        File goneMask = new File(app.getCacheDir(), "gone.mask");
        write(goneMask, new byte[]{9});
        // A source that doesn't exist returns -1 and removes the mask file already sitting at the
        // destination.
        assertEquals(-1, dart.call(CHANNEL, "startCache", args("source", missing.getPath(), "filePath", goneMask.getPath())));
        assertTrue(!goneMask.exists());
        // cancelAllCache answers true even with no cache running.
        assertEquals(true, dart.call(CHANNEL, "cancelAllCache", null));
    }
}
