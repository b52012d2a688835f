/*
 * Tests for the video_recognize channel, using an engine that carries FaceRecognizeHost and its
 * analyzer plugin. A timeline is loaded by sending a pigeon reset message. The model folder holds
 * empty files under the names the recognizer is given. After each call the main looper is idled,
 * so work and replies posted to it run before the next step. The tests cover recognizing the two
 * faces in an image clip, face data sent from Dart coming back unchanged, and calls refused with
 * invalid_argument.
 */
package app.facerecognize

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import app.clip.ClipCrop
import app.clip.ClipInfo
import app.clip.ImageClip
import app.clip.TimelineApi
import app.clip.TimelineTrack
import app.clip.TrackType
import app.layer2.FaceRecognizeHost
import testing.DartSide
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceRecognizePluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val host = FaceRecognizeHost()
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also {
        it.plugins.add(host)
        it.plugins.add(host.createAnalyzerPlugin())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Errors come back as values, and idling the main looper after each call runs whatever the
     * call posted there.
     */
    private fun call(method: String, args: Any? = null): Any? =
        DartSide(engine).timeout(0).errorsAsValues().call("plugins.ycvbeauty/video_recognize", method, args).also { idle() }

    /** A white picture with two plain-coloured face-sized blocks. */
    private fun picture(): File {
        // The picture is 320x240, with a red block at x 30–119 and a blue block at x 190–279. Both
        // span y 60–179, so each block is 90x120.
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (x in 0 until 320) for (y in 60 until 180) {
            if (x in 30 until 120) bitmap.setPixel(x, y, Color.rgb(200, 40, 40))
            if (x in 190 until 280) bitmap.setPixel(x, y, Color.rgb(40, 40, 200))
        }
        return tmp.newFile("faces.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun timeline(vararg clips: ClipInfo) {
        // The reset message is encoded with TimelineApi's codec and holds one MASTER track
        // containing the given clips.
        DartSide(engine).send("dev.flutter.pigeon.ycvbeauty.TimelineApi.reset",
            TimelineApi.codec.encodeMessage(listOf(listOf(TimelineTrack("t1", TrackType.MASTER, clips.toList())))), null, null)
        idle()
    }

    private fun models(): String {
        val dir = tmp.newFolder("models")
        // Empty files are enough here; setFaceMeModelPath is given this folder and answers true
        // below.
        listOf("sdl_dynamic_transposed.tflite", "FaceAttr.tflite", "fsa.tflite", "FaceRecog_251030.tflite").forEach { File(dir, it).createNewFile() }
        return dir.path
    }

    @Test
    fun recognizesTheFacesOfAnImageClip() {
        // The image clip "img" runs from 0 to 3 s on the timeline with a full-frame crop.
        timeline(ClipInfo("img", 0.0, 3.0, 1.0, 1.0,
            imageClip = ImageClip("file", "file://" + picture().path, ClipCrop(0.0, 0.0, 1.0, 1.0, 0, 0, false), null)))
        assertEquals(true, call("setFaceMeModelPath", models()))

        // Recognition runs with an output size of 320x240 and a threshold of 0.5, and answers
        // "completed".
        assertEquals("completed", call("startRecognize", mapOf("uuid" to "img", "outputSize" to listOf(320, 240), "threshold" to 0.5)))

        val frames = JSONArray(call("faceData", mapOf("uuid" to "img")) as String)
        val faces = frames.getJSONObject(0).getJSONArray("faces")
        assertEquals(2, faces.length())
        val xs = (0 until 2).map { faces.getJSONObject(it).getDouble("x") }.sorted()
        // The leftmost face's x is the red block's left edge moved left by an eighth of its 90 px
        // width, then normalized. That is 30/320 − 11.25/320 = 0.09375 − 0.03515625 = 0.05859375.
        assertEquals(30.0 / 320 - 90.0 / 8 / 320, xs[0], 1e-3)

        @Suppress("UNCHECKED_CAST")
        val images = call("faceImages", mapOf("uuid" to "img")) as Map<Int, ByteArray>
        assertEquals(setOf(0, 1), images.keys)
        assertTrue(BitmapFactory.decodeByteArray(images[0], 0, images[0]!!.size).width > 90)
        // The two faces appear in the same frame, so each lists the other as exclusive.
        assertEquals(mapOf(0 to listOf(1), 1 to listOf(0)), call("exclusivityData", mapOf("uuid" to "img")))
        // The keys of timelineData are the face ids, 0 and 1.
        assertEquals(setOf(0, 1), (call("timelineData", mapOf("uuid" to "img")) as Map<*, *>).keys)
    }

    @Test
    fun faceDataFromDartComesBackAsSent() {
        // The data is a single frame at time 0.5 containing one face with id 1, its pose angles
        // and one landmark.
        val sent = """[{"time":0.5,"faces":[{"id":1.0,"x":0.1,"y":0.2,"width":0.3,"height":0.4,"pitch":10.0,"yaw":20.0,"roll":3.0,"landmarks":[{"x":0.2,"y":0.3}],"confidence":0.9}]}]"""
        assertEquals(null, call("setFaceData", mapOf("uuid" to "v", "faceIDs" to listOf(1), "faceData" to sent)))
        val face = JSONArray(call("faceData", mapOf("uuid" to "v")) as String).getJSONObject(0).getJSONArray("faces").getJSONObject(0)
        // The pose angles read back equal the angles that were sent.
        assertEquals(20.0, face.getDouble("yaw"), 1e-6)
        assertEquals(10.0, face.getDouble("pitch"), 1e-6)
        assertEquals(null, call("selectFaces", mapOf("uuid" to "v", "faceIDs" to listOf(1), "updateFrame" to false)))
        assertEquals(null, call("cancelRecognize"))
    }

    @Test
    fun wrongArgumentsAreRefused() {
        // Uuid "nope" names no clip on the timeline, so the call is refused with invalid_argument.
        val unknown = call("startRecognize", mapOf("uuid" to "nope", "outputSize" to listOf(320, 240)))
        assertEquals("invalid_argument", (unknown as FlutterException).code)
        // This selectFaces call leaves out updateFrame and is refused with invalid_argument.
        val partial = call("selectFaces", mapOf("uuid" to "v", "faceIDs" to listOf(1)))
        assertEquals("invalid_argument", (partial as FlutterException).code)
    }

    @Test
    fun startRecognizeWithoutOutputSizeIsAnswered() {
        // No timeline is loaded in this test. Without outputSize, the call still gets an
        // invalid_argument reply rather than none.
        val missing = call("startRecognize", mapOf("uuid" to "img", "threshold" to 0.5))
        assertEquals("invalid_argument", (missing as FlutterException).code)
    }
}
