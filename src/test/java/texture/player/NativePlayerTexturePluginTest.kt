package texture.player

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import pf.flutter.utils.callFromDart
import java.io.File

/** Device decoders have a name; Robolectric's codec made by type has none. */
@Implements(MediaCodec::class)
class ShadowNamedMediaCodec : ShadowMediaCodec() {
    @Implementation
    protected fun getCanonicalName(): String = "avc.decoder"
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNamedMediaCodec::class])

class NativePlayerTexturePluginTest {
    @get:Rule val tmp = TemporaryFolder()
    private val channel = "plugins.ycvbeauty/native_player_texture"

    private fun video(): String {
        val file = File(tmp.root, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val source = DataSource.toDataSource(file.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setLong(MediaFormat.KEY_DURATION, 2_000_000L)
        }
        ShadowMediaExtractor.addTrack(source, format, ByteArray(4096) { it.toByte() })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
        return file.path
    }

    @Test
    fun initAssetReportsTheClip() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(NativePlayerTexturePlugin())
        val id = callFromDart(engine, channel, "getTextureId") as Int
        val info = try { callFromDart(engine, channel, "initAsset",
            mapOf("textureId" to id, "sourceType" to "path", "source" to video())) as Map<*, *> } catch (e: IllegalStateException) {
            for ((t, st) in Thread.getAllStackTraces()) { if (st.any { it.className.startsWith("app.") || it.className.startsWith("texture.") }) { println("THREAD " + t.name); st.take(25).forEach { println("    " + it) } } }
            throw e }
        assertEquals(2.0, info["duration"] as Double, 0.05)
        assertEquals(320.0, info["width"])
    }
}
