/*
 * Tests for the EffectServicePlugin channel, driven through a simulated Dart side. The engine also
 * has the face detector plugin and the misc-utils plugin installed. Before each test, initVenus is
 * sent over the misc_utils channel and the test waits until the shared Venus instance reports its
 * model loaded. The tests cover face boxes in an image file, face rects at given times in a video,
 * and checks on face-lift model paths.
 */
package app.effect2

import android.graphics.Bitmap
import android.graphics.Color
import app.layer2.FaceRecognizeHost
import testing.DartSide
import app.plugins.MiscUtilsPlugin
import com.torletro.youcammakeup.core.VenusLiveHolder
import io.flutter.plugin.common.FlutterException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EffectServicePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FaceRecognizeHost()
    /**
     * Calls wait up to 30 s. Errors come back as return values, so tests can inspect
     * FlutterException codes. A not-implemented reply is returned as null.
     */
    private val dart = DartSide(host).timeout(30_000).errorsAsValues().notImplementedAs(null).also {
        it.engine.plugins.add(host.createDetectorPlugin())
        it.engine.plugins.add(MiscUtilsPlugin())
    }

    @Before
    fun initVenus() {
        dart.send("plugins.ycvbeauty/misc_utils", "initVenus", mapOf("enableAiTracking" to false), null)
        // The tests need the model loaded, so each one waits until the shared instance reports
        // isModelLoaded.
        DartSide.waitFor { VenusLiveHolder.instance?.isModelLoaded == true }
    }

    // The shared Venus instance is static: the next test class starts without it, as the app does.
    @After
    fun dropVenus() {
        VenusLiveHolder.instance = null
    }

    /** A 64x48 white frame with a dark face at (16, 12)-(32, 36) when [face]. */
    private fun frame(face: Boolean) = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        // This fills a 16x24 block starting at x 16, y 12. Scaled to the 64x48 frame, that is
        // 16/64 = 0.25 and 12/48 = 0.25 for the top-left, and 32/64 = 0.5 and 36/48 = 0.75 for the
        // bottom-right, which is the expected box in face.
        if (face) setPixels(IntArray(16 * 24) { Color.rgb(90, 60, 40) }, 0, 16, 16, 12, 16, 24)
    }

    private fun call(method: String, args: Any?) = dart.call(EffectServicePlugin.CHANNEL, method, args)

    /**
     * This is the normalized box of the dark block that frame(true) paints.
     */
    private val face = listOf(mapOf("left" to 0.25, "top" to 0.25, "right" to 0.5, "bottom" to 0.75))

    @Test
    fun facesOfAnImage() {
        val image = File(app.cacheDir, "face.png").apply { outputStream().use { frame(true).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertEquals(face, call("getFaceDataFromImage", mapOf("path" to image.path)))
        // Passing the image under the key "file" instead of "path" is refused. The
        // FlutterException's code is the IllegalArgumentException class name.
        assertEquals("java.lang.IllegalArgumentException", (call("getFaceDataFromImage", mapOf("file" to image.path)) as FlutterException).code)
    }

    @Test
    fun faceRectsOfAVideoAtEachTime() {
        // The file only needs to exist. The shadow retriever supplies its frames, keyed by this
        // path.
        val video = File(app.cacheDir, "faces.mp4").apply { writeBytes(ByteArray(16)) }
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.path), 0, frame(false))
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.path), 500_000, frame(true))
        // Time 0 has a plain white frame, so its rects are empty. Time 500 000 us has the face
        // frame, so it yields the face box.
        assertEquals(listOf(mapOf("timeUs" to 0L, "rects" to emptyList<Any>()), mapOf("timeUs" to 500_000L, "rects" to face)),
            call("getFaceRectsWithTimes", mapOf("path" to video.path, "timesUs" to listOf(0L, 500_000L))))
    }

    @Test
    fun faceLiftModelPathsTakeThreeExistingFiles() {
        // Three one-byte files exist for the detect, align and skin model paths.
        val (detect, align, skin) = listOf("detect", "align", "skin").map { File(app.cacheDir, "$it.bin").apply { writeBytes(byteArrayOf(1)) }.path }
        val args = mapOf("detectModelPath" to detect, "alignModelPath" to align, "skinMapPath" to skin)
        assertEquals(true, call("setFaceLiftInternalModelPaths", args))
        // With all three files present the call answers true. Pointing skinMapPath at a file that
        // was never created answers false.
        assertEquals(false, call("setFaceLiftInternalModelPaths", args + ("skinMapPath" to File(app.cacheDir, "none.bin").path)))
    }
}
