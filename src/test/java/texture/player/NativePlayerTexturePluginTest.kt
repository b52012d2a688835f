/*
 * Plays a fake clip through NativePlayerTexturePlugin's method channel and checks the reported
 * metadata, progress events, seek, pause, mute, clear and the error for a missing file. video
 * writes a 16-byte file and registers it with Robolectric's metadata retriever, media extractor
 * and codec list as a 320x240 AVC track plus a mono AAC track, each 2 seconds long. engineWithClip
 * gets a texture id, sends listen on that id's progress channel and loads the clip; each event the
 * plugin then sends toward Dart is decoded into the shared events list. waitUntil drains the main
 * looper until a condition holds or 8 seconds pass.
 */
package texture.player

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import io.flutter.plugin.common.FlutterException
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.MediaCodecInfoBuilder
import android.media.MediaCodecInfo
import android.media.MediaCodec
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testing.DartSide
import java.io.File
import android.os.Looper
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativePlayerTexturePluginTest {
    @get:Rule val tmp = TemporaryFolder()
    private val channel = "plugins.ycvbeauty/native_player_texture"

    private fun video(): String {
        // The bytes are never parsed; the shadows key their fake data by the data source of this
        // path.
        val file = File(tmp.root, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val source = DataSource.toDataSource(file.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        // The 2,000,000 µs track duration matches the 2000 ms retriever duration, so both sources
        // give the same length.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setLong(MediaFormat.KEY_DURATION, 2_000_000L)
        }
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000L) }
        ShadowMediaExtractor.addTrack(source, format, ByteArray(4096) { it.toByte() })
        ShadowMediaExtractor.addTrack(source, audio, ByteArray(8820) { (it % 50).toByte() })
        // One decoder advertises both formats, with surface output for video, so a codec lookup
        // for either track finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build(),
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).build())
            .build())
        return file.path
    }

    /**
     * A copy-on-write list gives the test a stable snapshot to read while events are still being
     * added.
     */
    private val events = java.util.concurrent.CopyOnWriteArrayList<Map<*, *>>()

    private fun engineWithClip(): Pair<FlutterEngine, Int> {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(NativePlayerTexturePlugin())
        // Every later call names this id, either as the bare argument or under textureId.
        val id = DartSide(engine).call(channel, "getTextureId", null) as Int
        // Each message toward Dart is from now on taken as an envelope holding a map and answered
        // with an empty reply.
        engine.dartExecutor.setDartSide { _, message, reply ->
            events += StandardMethodCodec.INSTANCE.decodeEnvelope(message!!) as Map<*, *>
            reply.reply(null)
        }
        // The progress channel name is the base channel plus _progress and the id; listen starts
        // the events for that texture.
        DartSide(engine).call(channel + "_progress$id", "listen", id)
        DartSide(engine).call(channel, "initAsset", mapOf("textureId" to id, "sourceType" to "path", "source" to video()))
        return engine to id
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8_000
        // This returns without failing on timeout and leaves the failure to the assertions that
        // follow.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun initAssetReportsDurationAndSize() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(NativePlayerTexturePlugin())
        val id = DartSide(engine).call(channel, "getTextureId", null) as Int
        val info = DartSide(engine).call(channel, "initAsset",
            mapOf("textureId" to id, "sourceType" to "path", "source" to video())) as Map<*, *>
        // Duration comes back in seconds and the sizes as doubles, so 2000 ms gives 2.0.
        assertEquals(mapOf("duration" to 2.0, "width" to 320.0, "height" to 240.0), info)
    }

    @Test
    fun playWithoutLoopReportsProgressThenTheEnd() {
        val (engine, id) = engineWithClip()
        assertEquals(true, DartSide(engine).call(channel, "setLoop", mapOf("textureId" to id, "loop" to false)))
        assertEquals(true, DartSide(engine).call(channel, "setProgressUpdateMs", mapOf("textureId" to id, "updateMs" to 20)))
        val start = System.nanoTime()
        assertEquals(true, DartSide(engine).call(channel, "play", id))
        waitUntil { events.any { it["onPlayToEndTime"] == true } }
        // The clock is the audio track's head, which moves with the time played: the 2 s clip ends about 2 s on.
        val seconds = (System.nanoTime() - start) / 1e9
        // Requiring at least 1.8 s shows playback keeps pace with the 2 s clip rather than running
        // through it as fast as it decodes.
        assertTrue("ended after $seconds s", seconds > 1.8)
        val end = events.indexOfFirst { it["onPlayToEndTime"] == true }
        // Exactly one end event is sent, even though progress events keep coming.
        assertEquals(listOf(true), events.mapNotNull { it["onPlayToEndTime"] })
        // Progress is a fraction of the duration: the first event is near 0 and the end event near
        // 1.
        assertEquals(0.0, events.first()["progress"] as Double, 0.1)
        assertEquals(1.0, events[end]["progress"] as Double, 0.05)
        assertTrue(events.all { it["progress"] as Double in 0.0..1.0 })
    }

    @Test
    fun seekReportsTheNewPosition() {
        val (engine, id) = engineWithClip()
        // Events from loading are dropped, so the events that follow come from the seek.
        events.clear()
        // 1000 ms into the 2000 ms clip is progress 0.5.
        assertEquals(true, DartSide(engine).call(channel, "seek", mapOf("textureId" to id, "milliseconds" to 1000)))
        waitUntil { events.isNotEmpty() }
        assertEquals(0.5, events.last()["progress"] as Double, 0.05)
    }

    @Test
    fun pauseMuteAndClearAnswerTrueAndClearReleasesTheSurfaces() {
        val (engine, id) = engineWithClip()
        DartSide(engine).call(channel, "play", id)
        for ((m, a) in listOf("mute" to mapOf("textureId" to id, "isMuted" to true), "pause" to id, "clear" to id)) {
            // Each call must answer true; the method name serves as the assertion message.
            assertEquals(m, true, DartSide(engine).call(channel, m, a))
        }
        // Counts CloseGuard reports about a Surface that was not released; after clear, this must
        // drop to zero.
        val unreleased = { ShadowCloseGuard.getErrors().count { "Surface.release" in it.message.orEmpty() } }
        waitUntil { unreleased() == 0 }
        assertEquals(0, unreleased())
    }

    @Test
    fun missingFileFails() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(NativePlayerTexturePlugin())
        val id = DartSide(engine).call(channel, "getTextureId", null) as Int
        val error = assertThrows(FlutterException::class.java) {
            DartSide(engine).call(channel, "initAsset",
                mapOf("textureId" to id, "sourceType" to "path", "source" to "/nope/missing.mp4"))
        }
        // A missing file comes back as a FlutterException with code fail, which DartSide.call
        // throws.
        assertEquals("fail", error.code)
    }
}
