/*
 * Records through the record plugin's message channel from a shadowed microphone and checks the
 * WAV file it writes. The test creates recorder r1 and starts it with the wav encoder at 16000 Hz
 * mono. It waits until the file is longer than the header plus one read, then stops the recorder
 * and compares the first data bytes with what the source supplied.
 */
package record

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import testing.DartSide
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordPluginTest {
    @get:Rule val tmp = TemporaryFolder()
    private val channel = "com.llfbandit.record/messages"
    private val id = mapOf("recorderId" to "r1")

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun recordingWritesTheMicrophoneToTheFile() {
        // The microphone gives the bytes 1, 2, 3, ... in every read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(1)
                for (i in 0 until 64) audioData[offset + i] = (i + 1).toByte()
                return 64
            }
        })
        val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { GeneratedPluginRegistrant.registerWith(it) }
        val dart = DartSide(engine)
        dart.call(channel, "create", id)
        val file = File(tmp.root, "take.wav")
        dart.call(channel, "start", id + mapOf("path" to file.path, "encoder" to "wav", "sampleRate" to 16000, "numChannels" to 1))
        val deadline = System.currentTimeMillis() + 10_000
        // 44 bytes is the canonical WAV header, so 44 + 64 means at least one full read has
        // reached the file; the loop gives up after 10 seconds.
        while (file.length() < 44 + 64 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        // stop answers with the path of the finished file.
        assertEquals(file.path, dart.call(channel, "stop", id))
        val bytes = file.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // Bytes 44 to 107 must be the first read: 1 through 64.
        assertArrayEquals(ByteArray(64) { (it + 1).toByte() }, bytes.copyOfRange(44, 108))
    }
}
