package record

import android.Manifest
import android.content.pm.PackageManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import testing.DartSide
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class RecordPluginTest {
    @get:Rule val tmp = TemporaryFolder()
    private val channel = "com.llfbandit.record/messages"
    private val id = mapOf("recorderId" to "r1")

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    private fun engine() = FlutterEngine(RuntimeEnvironment.getApplication())
        .also { GeneratedPluginRegistrant.registerWith(it) }

    private fun FlutterEngine.call(method: String, args: Map<String, Any?> = id) = DartSide(this).call(channel, method, args)

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(5)
    }

    @Test
    fun wavRecordingWritesMicrophonePcmAndReportsStates() {
        // The microphone gives the bytes 1, 2, 3, ... in every read, a little at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(1)
                for (i in 0 until 64) audioData[offset + i] = (i + 1).toByte()
                return 64
            }
        })
        val engine = engine()
        val states = mutableListOf<Any?>()
        engine.dartExecutor.setDartSide { ch, message, reply ->
            if (ch == "com.llfbandit.record/events/r1") states += StandardMethodCodec.INSTANCE.decodeEnvelope(message!!)
            reply.reply(null)
        }
        engine.call("create")
        DartSide(engine).call("com.llfbandit.record/events/r1", "listen", null)
        val path = File(tmp.root, "voice/take.wav").path
        engine.call("start", id + mapOf("path" to path, "encoder" to "wav", "sampleRate" to 16000, "numChannels" to 1))
        val file = File(path)
        waitUntil { file.length() > 44 }
        engine.call("pause")
        assertEquals(true, engine.call("isRecording"))
        val paused = file.length()
        engine.call("resume")
        waitUntil { file.length() > paused + 64 }
        assertEquals(path, engine.call("stop"))
        assertEquals(false, engine.call("isRecording"))
        assertEquals(listOf(1, 0, 1, 2), states)

        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(16000, header.getInt(24))
        assertEquals(1, header.getShort(22).toInt())
        val dataSize = header.getInt(40)
        assertEquals(bytes.size - 44, dataSize)
        assertEquals(0, dataSize % 2)
        assertArrayEquals(ByteArray(64) { (it + 1).toByte() }, bytes.copyOfRange(44, 108))
    }

    @Test
    fun recordingsHoldTheTimeTheyRecord() {
        val engine = engine()
        engine.call("create")
        // bytes a second: 16-bit stereo PCM at 44.1 kHz, AAC at its bit rate
        for ((encoder, perSecond) in listOf("wav" to 176400, "pcm16bits" to 176400, "aacLc" to 16000)) {
            val file = File(tmp.root, "take.$encoder")
            engine.call("start", id + mapOf("path" to file.path, "encoder" to encoder, "bitRate" to 128000, "sampleRate" to 44100, "numChannels" to 2))
            val started = System.nanoTime()
            Thread.sleep(400)
            engine.call("stop")
            val seconds = (System.nanoTime() - started) / 1e9
            assertEquals(encoder, perSecond * seconds, file.length().toDouble(), perSecond * 0.1)
        }
    }

    @Test
    fun aacRecordingRunsMediaRecorderUntilDisposed() {
        val engine = engine()
        engine.call("create")
        val path = File(tmp.root, "take.m4a").path
        engine.call("start", id + mapOf("path" to path, "encoder" to "aacLc", "bitRate" to 64000, "sampleRate" to 44100, "numChannels" to 2))
        assertEquals(true, engine.call("isRecording"))
        assertEquals(path, engine.call("stop"))
        assertNull(engine.call("stop"))

        val unsupported = assertThrows(FlutterException::class.java) {
            engine.call("start", id + mapOf("path" to path, "encoder" to "flac"))
        }
        assertEquals("record", unsupported.code)
        assertEquals(false, engine.call("isRecording"))
        engine.call("dispose")
        assertThrows(FlutterException::class.java) { engine.call("isRecording") }
        assertThrows(FlutterException::class.java) { engine.call("create", emptyMap()) }
    }

    @Test
    fun hasPermissionAsksTheActivityWhenNotGranted() {
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).create().get()
        val engine = activity.flutterEngine!!
        var answer: Any? = "none"
        DartSide(engine).send(channel, "hasPermission", id) { answer = it }
        assertEquals("none", answer)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, answer)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, engine.call("hasPermission"))
    }
}
