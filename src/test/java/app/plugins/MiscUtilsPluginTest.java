/*
 * Tests MiscUtilsPlugin's channel commands through DartSide, which returns errors as
 * FlutterException values and unimplemented methods as null, so each assertion reads the reply
 * directly. setUp clears FileProvider's static root cache and builds a fresh plugin before each
 * test. Helpers write cache files, encode solid PNGs and build argument maps. Robolectric stands
 * in for the platform parts the plugin touches: a ContentProvider for MediaStore, shadow retriever
 * and extractor data for video queries, a loopback HTTP server for downloads, and the shadow
 * content resolver for checking inserts.
 */
package app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.torletro.youcammakeup.core.VenusLiveHolder;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shadows.ShadowUIVenusJNI;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsPluginTest {
    static final String CHANNEL = "plugins.ycvbeauty/misc_utils";
    Application app;
    MiscUtilsPlugin plugin;
    DartSide dart;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read in a static cache; each test has its own data dir.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        plugin = new MiscUtilsPlugin();
        // errorsAsValues turns an error reply into a returned FlutterException, which is why tests
        // cast replies to read its code.
        dart = new DartSide(plugin).timeout(30_000).errorsAsValues().notImplementedAs(null);
    }

    Object call(String method, Object args) {
        return dart.call(CHANNEL, method, args);
    }

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Takes alternating keys and values, so an odd count of arguments fails on the last key,
        // and every key must be a String.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    File file(String name, byte[] bytes) throws IOException {
        File f = new File(app.getCacheDir(), name);
        // mkdirs covers nested names such as models/... used by the classifier test.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /**
     * Encodes a w by h bitmap filled with a single colour; PNG is lossless, so decoding it gives
     * back the same pixels.
     */
    static byte[] png(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The media store, holding one video: id 7 at /storage/DCIM/clip.mp4. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are whatever projection was asked for, and the single value
            // added assumes a one-column query.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only an exact query for id 7 in the external video table yields a row; any other id
            // gets an empty cursor, which the plugin answers with null.
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) && selection.equals("_id=?") && args[0].equals("7")) {
                cursor.addRow(new Object[]{"/storage/DCIM/clip.mp4"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void plainCommands() {
        assertEquals("71111630", call("getBuildNumber", null));
        assertNull(call("queryNotificationPermission", null));
        assertNull(call("clearTempDirectory", null));
        assertNull(call("prepareNativeLog", null));
        assertNull(call("getPHAssetURL", null)); // not implemented
        // With no argument, getAssetPath answers an error whose code is ERR.
        assertEquals("ERR", ((FlutterException) call("getAssetPath", null)).code);
        // The %20 in the URI is decoded back to a space in the returned path.
        assertEquals("/sdcard/a b.mp4", call("getFilePathFromUri", "file:///sdcard/a%20b.mp4"));
        // The provider must be registered under the MediaStore authority before the id lookup, or
        // there would be nothing to query.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        assertEquals("/storage/DCIM/clip.mp4", call("getFilePathFromMediaId", "7"));
        assertNull(call("getFilePathFromMediaId", "42"));
        assertEquals(true, call("setSegmentationModelPath", "/models/"));
        // The crash command comes back as an error whose message is the thrown text.
        FlutterException crash = (FlutterException) call("crash", null);
        assertEquals("java crash test", crash.getMessage());
    }

    @Test
    public void showShareActivitySendsTheFileToTheApp() throws IOException {
        File video = file("clip.mp4", new byte[]{1, 2, 3});
        // No callback is given, because the test only inspects the activity that was started.
        dart.send(CHANNEL, "showShareActivity",
                args("platformName", "Instagram", "sharedUrl", video.getPath(), "shareHashtag", "#x"), null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("video/*", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is exposed through the FileProvider's cache root, never as a raw path.
        assertEquals("content://com.renvivel.ycvbeauty.fileprovider/cache/clip.mp4", uri.toString());

        dart.send(CHANNEL, "showShareActivity", args("platformName", "TikTok", "sharedUrl", video.getPath()), null);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.ss.android.ugc.trill", intent.getPackage());

        // Facebook starts nothing checked here, and the call is answered null.
        assertNull(call("showShareActivity", args("platformName", "Facebook", "sharedUrl", video.getPath())));
    }

    @Test
    public void showShareActivityIsAnswered() throws IOException {
        File video = file("clip.mp4", new byte[]{1, 2, 3});
        assertNull(call("showShareActivity", args("platformName", "InstagramStory", "sharedUrl", video.getPath())));
    }

    @Test
    public void showShareFilesOpensTheShareSheet() throws IOException {
        File a = file("a.png", png(4, 4, Color.RED));
        File b = file("b.jpg", png(4, 4, Color.BLUE));
        assertNull(call("showShareFiles", args("paths", Arrays.asList(a.getPath(), b.getPath()),
                "mimeTypes", Arrays.asList("image/png", "image/jpeg"), "text", "hi", "subject", "s")));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        FlutterException missing = (FlutterException) call("showShareFiles",
                args("paths", Arrays.asList("/no/such.png"), "mimeTypes", Arrays.asList("image/png")));
        // A missing file fails the call, with the message placed in the error code.
        assertEquals("File not found: /no/such.png", missing.code);
    }

    @Test
    public void advertisingInfo() {
        Object id = call("getAdvertisingId", null);
        // 36 characters is the length of a UUID's text form, and the same id comes back on a
        // second call.
        assertEquals(36, ((String) id).length());
        assertEquals(id, call("getAdvertisingId", null));
        assertEquals(false, call("isLimitAdTrackingEnabled", null));
        // Once limit_ad_tracking is set to 1, the limit answer turns true and the id returned
        // changes.
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals(true, call("isLimitAdTrackingEnabled", null));
        assertEquals("00000000-0000-0000-0000-000000000000", call("getAdvertisingId", null));
    }

    @Test
    public void saveToAlbumInsertsIntoDcim() throws IOException {
        File image = file("shot.png", png(4, 4, Color.GREEN));
        Object id = call("saveToAlbum", args("url", image.getPath(), "albumName", "Album", "isVideo", false));
        assertTrue(((String) id).matches("\\d+"));
        // The first insert recorded by the shadow resolver is this image, saved under DCIM/Album.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/Album", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Saving copies the image; the source file is left in place.
        assertTrue(image.exists());
        // A blank url saves nothing and is answered null.
        assertNull(call("saveToAlbum", args("url", " ")));

        // Port 0 picks a free loopback port, and the handler serves a 3-byte body under /v/.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/v/clip.mp4";
            // An http url is downloaded first, and the file name "mine" takes the url's .mp4
            // extension, as the second insert shows.
            assertTrue(((String) call("saveToAlbum", args("url", url, "fileName", "mine"))).matches("\\d+"));
        } finally {
            server.stop(0);
        }
        values = shadowOf(app.getContentResolver()).getInsertStatements().get(1).getContentValues();
        assertEquals("mine.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/YouCam Video", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The temporary save_to_album_ download files are deleted once the save is done.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("save_to_album_")).length);
    }

    @Test
    public void videoQueries() throws Exception {
        String path = "/videos/clip.mp4";
        DataSource source = DataSource.toDataSource(path);
        // Metadata is registered for both the path and its Uri form, since the plugin may read the
        // video through either.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        // An AVC track of 640 by 360 is what makes clip.mp4 count as a supported video.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 360), new byte[0]);

        assertEquals(2500L, call("getVideoDuration", args("path", path)));
        // relativePath and displayName are joined into /videos/clip.mp4; other.mp4 has no data
        // registered, so it is not supported.
        assertEquals(true, call("isVideoSupported", args("relativePath", "/videos", "displayName", "clip.mp4")));
        assertEquals(false, call("isVideoSupported", args("relativePath", "/videos", "displayName", "other.mp4")));
        JSONObject info = new JSONObject((String) call("getVidInfo", args("path", path)));
        assertEquals("2500", info.optString("duration"));
        assertEquals("640", info.optString("width"));
        File image = file("still.png", png(6, 4, Color.RED));
        // For an image behind a FileProvider content URI, getVidInfo reports the image's mime type
        // and its width of 6.
        JSONObject still = new JSONObject((String) call("getVidInfo",
                args("path", "content://com.renvivel.ycvbeauty.fileprovider/cache/" + image.getName())));
        assertEquals("image/png", still.optString("mimetype"));
        assertEquals("6", still.optString("width"));
        // With no path, getVidInfo fails with GET_VID_INFO_FAILED.
        assertEquals("GET_VID_INFO_FAILED", ((FlutterException) call("getVidInfo", args())).code);
    }

    @Test
    public void thumbnailDataIsAJpegOfTheFrame() {
        String path = "/videos/thumb.mp4";
        Bitmap frame = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 0, frame);
        // maxw 20 with maxh 0 scales the 80 by 40 frame to 20 by 10, keeping its 2:1 aspect.
        byte[] jpeg = (byte[]) call("thumbnailData",
                args("video", path, "format", 0, "maxh", 0, "maxw", 20, "timeMs", 0, "quality", 80));
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, decoded.getWidth());
        assertEquals(10, decoded.getHeight());
        // With maxh 20 as well, the aspect still wins, and the result stays 20 by 10 rather than
        // 20 by 20.
        jpeg = (byte[]) call("thumbnailData", args("video", path, "format", 0, "maxh", 20, "maxw", 20, "timeMs", 0, "quality", 80));
        decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(List.of(20, 10), List.of(decoded.getWidth(), decoded.getHeight()));
        Uri content = Uri.parse("content://media/external/video/media/7");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, content), 0, frame);
        for (String form : Arrays.asList("file://" + path, content.toString())) {
            jpeg = (byte[]) call("thumbnailData",
                    args("video", form, "format", 0, "maxh", 0, "maxw", 0, "timeMs", 0, "quality", 80));
            assertEquals(80, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
        // A path with no frame registered comes back as an error.
        assertTrue(call("thumbnailData", args("video", "/videos/none.mp4", "format", 0, "maxh", 0, "maxw", 0,
                "timeMs", 0, "quality", 80)) instanceof FlutterException);
    }

    @Test
    public void predictVideoRepairTalliesTheClassifier() throws IOException {
        // The model sits in a models directory, and modelPath passes that directory with a
        // trailing slash.
        File model = file("models/video_cls_512.tflite", new byte[]{7, 7, 7});
        List<byte[]> frames = Arrays.asList(png(64, 48, Color.GRAY), png(64, 48, Color.BLACK));
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) call("predictVideoRepair",
                args("modelPath", model.getParent() + "/", "fps", 15.0, "frames", frames));
        // The reply maps each repair kind to a flag or level computed from the two frames at 15
        // fps.
        assertEquals(true, map.get("enhance"));
        assertEquals(false, map.get("denoise"));
        assertEquals(2, map.get("lighting"));
        assertEquals(true, map.get("frameInterpolation"));
        // Leaving out modelPath fails with ERR.
        assertEquals("ERR", ((FlutterException) call("predictVideoRepair", args("fps", 15.0))).code);
    }

    @Test
    public void initVenusLoadsTheModelsOnTheVenusThread() {
        // initVenus is only sent, so waitFor polls until the instance exists and its tracking mode
        // is 1.
        dart.send(CHANNEL, "initVenus", args("enableAiTracking", true), null);
        DartSide.waitFor(() -> VenusLiveHolder.instance != null
                && ShadowUIVenusJNI.trackingModeOf(VenusLiveHolder.instance) == 1);
        assertTrue(VenusLiveHolder.instance.isModelLoaded());
        assertTrue(VenusLiveHolder.instance.aiTracking);
        // A non-empty model file in the app's files dir shows that the models were unpacked.
        assertTrue(new File(app.getFilesDir(), "venus_model_6/sinet_1_t.model").length() > 0);
    }

    @Test
    public void permissionDenialAsksDart() {
        // Called directly on the plugin, this sends askPermissionDialog to Dart over the same
        // channel.
        plugin.showPermissionDialog();
        // Each entry in toDart holds the channel name and the encoded message, which is decoded
        // with the standard codec.
        Object[] sent = dart.toDart.get(0);
        assertEquals(CHANNEL, sent[0]);
        MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall((java.nio.ByteBuffer) sent[1]);
        assertEquals("askPermissionDialog", call.method);
    }
}
