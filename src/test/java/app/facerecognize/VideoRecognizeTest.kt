package app.facerecognize

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import app.clip.ClipCrop
import app.clip.ClipInfo
import app.clip.TimelineApi
import app.clip.TimelineTrack
import app.clip.TrackType
import app.clip.VideoClip
import app.layer2.FaceRecognizeHost
import testing.DartSide
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer

private const val W = 320
private const val H = 240
private const val FRAME = W * H * 3 / 2
private const val FRAMES = 10

/** The device's decoder as far as the recognizer needs it: each raw I420 sample comes out as a YUV_420_888 image, EOS as none. */
@Implements(MediaCodec::class)
class ShadowI420Decoder : ShadowMediaCodec() {
    @Implementation
    protected fun getOutputImage(index: Int): Image? = getBuffer(false, index).takeIf { it.limit() >= FRAME }?.let { frameData -> object : Image() {
        init { mIsImageValid = true }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = W
        override fun getHeight() = H
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(plane(0, W * H, W), plane(W * H, W * H / 4, W / 2), plane(W * H * 5 / 4, W * H / 4, W / 2))
        fun plane(offset: Int, length: Int, rowStride: Int) = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = frameData.duplicate().apply { clear(); position(offset); limit(offset + length) }.slice()
        }
    } }
}

/** Sample times for raw frames: one frame per sample at 10 fps; -1 past the end. */
@Implements(MediaExtractor::class)
class ShadowFrameTimes : ShadowMediaExtractor() {
    @Implementation
    protected fun getSampleTime(): Long {
        val track = ReflectionHelpers.getField<Int>(this, "selectedTrackIndex")
        if (track < 0) return -1
        val position = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[track]
        return if (position >= FRAME * FRAMES) -1 else position / FRAME * 100_000L
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowI420Decoder::class, ShadowFrameTimes::class])
class VideoRecognizeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val host = FaceRecognizeHost()
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also {
        it.plugins.add(host)
        it.plugins.add(host.createAnalyzerPlugin())
    }

    private fun send(channel: String, method: String, args: Any? = null): Any? =
        DartSide(engine).timeout(20_000).errorsAsValues().call(channel, method, args).also { shadowOf(Looper.getMainLooper()).idle() }

    /** Grey frames with a bright and a dark block drifting right, 2 px a frame. */
    private fun video(): ByteArray {
        val data = ByteArray(FRAME * FRAMES)
        for (f in 0 until FRAMES) {
            val base = f * FRAME
            data.fill(128.toByte(), base, base + FRAME)
            for (y in 60 until 180) for (x in 0 until W) {
                val left = x - 2 * f
                if (left in 30 until 120) data[base + y * W + x] = 230.toByte()
                if (left in 190 until 280) data[base + y * W + x] = 30.toByte()
            }
        }
        return data
    }

    @Test
    fun recognizesTheFacesOfAVideoClipAcrossFrames() {
        val format = MediaFormat.createVideoFormat("video/raw", W, H).apply {
            setLong(MediaFormat.KEY_DURATION, 1_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, 10)
            setInteger(MediaFormat.KEY_ROTATION, 0)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/v/clip.mp4"), format, video())
        ShadowMediaCodec.addDecoder("video/raw", ShadowMediaCodec.CodecConfig(FRAME, FRAME) { input, output -> output.put(input) })
        val models = tmp.newFolder("models")
        listOf("sdl_dynamic_transposed.tflite", "FaceAttr.tflite", "fsa.tflite", "FaceRecog_251030.tflite").forEach { File(models, it).createNewFile() }
        val clip = ClipInfo("vid", 0.0, 1.0, 1.0, 1.0,
            videoClip = VideoClip("file", "/v/clip.mp4", 0.0, 1.0, ClipCrop(0.0, 0.0, 1.0, 1.0, 0, 0, false), null, null, null, null))
        DartSide(engine).send("dev.flutter.pigeon.ycvbeauty.TimelineApi.reset",
            TimelineApi.codec.encodeMessage(listOf(listOf(TimelineTrack("t", TrackType.MASTER, listOf(clip))))), null, null)
        val events = DartSide(engine).collect().events
        send("plugins.ycvbeauty/recognize_progress", "listen")
        send("plugins.ycvbeauty/video_recognize", "setFaceMeModelPath", models.path)

        assertEquals("completed", send("plugins.ycvbeauty/video_recognize", "startRecognize", mapOf("uuid" to "vid", "outputSize" to listOf(W, H))))

        assertEquals(1.0, events.last())
        val frames = JSONArray(send("plugins.ycvbeauty/video_recognize", "faceData", mapOf("uuid" to "vid")) as String)
        assertEquals(FRAMES, frames.length())
        assertEquals(setOf(0, 1), (0 until FRAMES).flatMap { f ->
            frames.getJSONObject(f).getJSONArray("faces").let { faces -> (0 until faces.length()).map { faces.getJSONObject(it).getInt("id") } } }.toSet())
        assertEquals(mapOf(0 to listOf(listOf(0.0, 0.9)), 1 to listOf(listOf(0.0, 0.9))),
            send("plugins.ycvbeauty/video_recognize", "timelineData", mapOf("uuid" to "vid")))
    }
}
