/*
 * Tests for video recognition on an engine that carries FaceRecognizeHost and its analyzer plugin.
 * Each video test builds device media, loads a one-track timeline with a pigeon reset message,
 * points the recognizer at a folder of empty model files, and runs startRecognize. It then reads
 * per-frame faceData and per-face timelineData. One test starts a second recognition while a first
 * is still decoding and checks that both finish with their own results. The last test exercises
 * FaceTrack.mergeFrom directly.
 */
package app.facerecognize

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import app.clip.ClipCrop
import app.clip.ClipInfo
import app.clip.TimelineApi
import app.clip.TimelineTrack
import app.clip.TrackType
import app.clip.VideoClip
import app.facerecog.FaceTrack
import app.facerecog.PFSDKFace
import com.mt.facerecognition.engine.FaceRecognitionManager.ImageBuffer
import facerecognition.model.FaceFeature
import facerecognition.model.FacePose
import app.layer2.FaceRecognizeHost
import testing.DartSide
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoRecognizeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val host = FaceRecognizeHost()
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also {
        it.plugins.add(host)
        it.plugins.add(host.createAnalyzerPlugin())
    }

    /**
     * Each call waits up to 20 s, returns errors as values, and then idles the main looper.
     */
    private fun send(channel: String, method: String, args: Any? = null): Any? =
        DartSide(engine).timeout(20_000).errorsAsValues().call(channel, method, args).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun recognizesTheFacesOfAVideoClipAcrossFrames() {
        // The device's video of a 320x240 picture with two face-sized blocks: 30 frames 33,333 us apart, the same faces in each.
        val path = device.DeviceMedia.video("clip.mp4", 1_000_000, false, device.DeviceMedia.image("faces.png", 320, 240))
        val models = tmp.newFolder("models")
        listOf("sdl_dynamic_transposed.tflite", "FaceAttr.tflite", "fsa.tflite", "FaceRecog_251030.tflite").forEach { File(models, it).createNewFile() }
        // Clip "vid" covers 0 to 1 s of both the timeline and the source, with a full-frame crop.
        val clip = ClipInfo("vid", 0.0, 1.0, 1.0, 1.0,
            videoClip = VideoClip("file", path, 0.0, 1.0, ClipCrop(0.0, 0.0, 1.0, 1.0, 0, 0, false), null, null, null, null))
        DartSide(engine).send("dev.flutter.pigeon.ycvbeauty.TimelineApi.reset",
            TimelineApi.codec.encodeMessage(listOf(listOf(TimelineTrack("t", TrackType.MASTER, listOf(clip))))), null, null)
        // The collector is set up before listen is sent, so every progress event is captured.
        val events = DartSide(engine).collect().events
        send("plugins.ycvbeauty/recognize_progress", "listen")
        send("plugins.ycvbeauty/video_recognize", "setFaceMeModelPath", models.path)

        assertEquals("completed", send("plugins.ycvbeauty/video_recognize", "startRecognize", mapOf("uuid" to "vid", "outputSize" to listOf(320, 240))))

        // The last progress event is 1.0, which means recognition reached the end of the clip.
        assertEquals(1.0, events.last())
        val frames = JSONArray(send("plugins.ycvbeauty/video_recognize", "faceData", mapOf("uuid" to "vid")) as String)
        assertEquals(30, frames.length())
        // Across all 30 frames, the only face ids seen are 0 and 1.
        assertEquals(setOf(0, 1), (0 until 30).flatMap { f ->
            frames.getJSONObject(f).getJSONArray("faces").let { faces -> (0 until faces.length()).map { faces.getJSONObject(it).getInt("id") } } }.toSet())
        // Each face is seen from 0.0 to the last frame's time, 29 × 33 333 us = 966 657 us, which
        // is 0.966657 s.
        assertEquals(mapOf(0 to listOf(listOf(0.0, 0.966657)), 1 to listOf(listOf(0.0, 0.966657))),
            send("plugins.ycvbeauty/video_recognize", "timelineData", mapOf("uuid" to "vid")))
    }

    @Test
    fun recognitionStartedWhileAnotherDecodesKeepsToItsOwnClip() {
        // A 10 s video of the two-block picture, and a 1 s video of one green block on white.
        val two = device.DeviceMedia.video("two.mp4", 10_000_000, false, device.DeviceMedia.image("two.png", 320, 240))
        // The one-block picture is white with a green block at x 100–199, y 60–179.
        val green = tmp.newFile("green.png").also { f -> f.outputStream().use {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE)
                for (x in 100 until 200) for (y in 60 until 180) setPixel(x, y, Color.rgb(40, 200, 40)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val one = device.DeviceMedia.video("one.mp4", 1_000_000, false, green.path)
        val models = tmp.newFolder("models")
        listOf("sdl_dynamic_transposed.tflite", "FaceAttr.tflite", "fsa.tflite", "FaceRecog_251030.tflite").forEach { File(models, it).createNewFile() }
        // Each clip covers its whole video from time 0 with a full crop.
        fun clip(uuid: String, path: String, seconds: Double) = ClipInfo(uuid, 0.0, seconds, 1.0, 1.0,
            videoClip = VideoClip("file", path, 0.0, seconds, ClipCrop(0.0, 0.0, 1.0, 1.0, 0, 0, false), null, null, null, null))
        DartSide(engine).send("dev.flutter.pigeon.ycvbeauty.TimelineApi.reset",
            TimelineApi.codec.encodeMessage(listOf(listOf(TimelineTrack("t", TrackType.MASTER, listOf(clip("two", two, 10.0), clip("one", one, 1.0)))))), null, null)
        send("plugins.ycvbeauty/video_recognize", "setFaceMeModelPath", models.path)
        val first = java.util.concurrent.atomic.AtomicReference<Any?>()
        // The call for the 10 s clip is sent without waiting. Its reply is stored in first when it
        // arrives.
        DartSide(engine).send("plugins.ycvbeauty/video_recognize", "startRecognize", mapOf("uuid" to "two", "outputSize" to listOf(320, 240)), first::set)

        // The 1 s clip is recognized while the first call is still pending, and it still answers
        // "completed".
        assertEquals("completed", send("plugins.ycvbeauty/video_recognize", "startRecognize", mapOf("uuid" to "one", "outputSize" to listOf(320, 240))))

        // The single green block yields one face, id 0. Its range, 0.0 to 0.966657, matches the 30
        // frames of a 1 s video, not the 10 s one.
        assertEquals(mapOf(0 to listOf(listOf(0.0, 0.966657))), send("plugins.ycvbeauty/video_recognize", "timelineData", mapOf("uuid" to "one")))
        // The first recognition also completed, so starting the second did not drop the first.
        assertEquals("completed", first.get())
    }

    @Test
    fun mergedTrackTakesTheFaceImageOfTheOthersBetterFace() {
        // The given quality is passed both as the single feature value and as the fifth argument.
        fun face(quality: Float) = PFSDKFace(RectF(0f, 0f, 1f, 1f), FaceFeature(floatArrayOf(quality)), emptyList(), FacePose(0f, 0f, 0f), quality, 0)
        // The kept track holds a face of quality 0.5, and the removed track one of quality 0.9.
        val kept = FaceTrack(0).apply { updateFace(face(0.5f), ImageBuffer(ByteArray(4), 1, 1, 4)) }
        val removed = FaceTrack(1).apply { updateFace(face(0.9f), ImageBuffer(ByteArray(4), 1, 1, 4)) }
        kept.mergeFrom(removed)
        // After the merge, the kept track holds the same face image object as the removed track,
        // whose face has the higher quality.
        assertSame(removed.faceImage, kept.faceImage)
    }
}
