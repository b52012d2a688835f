/*
 * Robolectric tests for the audio-settings channel of an engine carrying the host plugin and its
 * tracker plugin. Media files are faked by registering tracks on ShadowMediaExtractor, and decoded
 * audio goes through a pass-through ShadowMediaCodec decoder. The tests check original-audio
 * detection against the clip that a timeline reset installs, waveform peaks, RMS, joining AAC
 * segments into one file, and reading a track's duration.
 */
package audio

import android.media.MediaFormat
import app.clip.ClipCrop
import app.clip.ClipInfo
import app.clip.TimelineApi
import app.clip.TimelineTrack
import app.clip.TrackType
import app.clip.VideoClip
import app.layer2.FaceRecognizeHost
import testing.DartSide
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioSettingsPluginTest {
    private val host = FaceRecognizeHost()
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also {
        it.plugins.add(host)
        it.plugins.add(host.createTrackerPlugin())
    }

    /**
     * Errors come back as returned values instead of being thrown.
     */
    private fun call(method: String, args: Any? = null): Any? =
        DartSide(engine).timeout(5000).errorsAsValues().call("plugins.ycvbeauty/audio_settings", method, args)

    private fun media(path: String, mime: String, samples: ByteArray = ByteArray(0), durationUs: Long = 0) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            setLong(MediaFormat.KEY_DURATION, durationUs)
        }
        // The track is keyed by the path's data source, so a later open of the same path sees this
        // format and these sample bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples)
    }

    @Test
    fun originalAudioIsCheckedOnTheHostsCurrentClip() {
        media("/m/voice.mp4", "audio/mp4a-latm")
        media("/m/mute.mp4", "video/avc")
        val clip = ClipInfo("c", 0.0, 1.0, 1.0, 1.0,
            videoClip = VideoClip("file", "/m/voice.mp4", 0.0, 1.0, ClipCrop(0.0, 0.0, 1.0, 1.0, 0, 0, false), null, null, null, null))
        // Resets the timeline to one master track holding the clip whose video points at
        // voice.mp4. hasOriginalAudio with no argument then checks that clip.
        DartSide(engine).send("dev.flutter.pigeon.ycvbeauty.TimelineApi.reset",
            TimelineApi.codec.encodeMessage(listOf(listOf(TimelineTrack("t", TrackType.MASTER, listOf(clip))))), null, null)

        assertEquals(true, call("hasOriginalAudio"))
        // A path whose only track is video reports no original audio and is not valid music.
        assertEquals(false, call("hasOriginalAudio", "/m/mute.mp4"))
        assertEquals(false, call("isMusicValid", "/m/mute.mp4"))
    }

    /** A raw 16-bit track, with a decoder that hands its bytes through as PCM. */
    private fun pcm(path: String, vararg samples: Short) {
        // Two bytes per sample, little-endian, which is the byte order of 16-bit PCM.
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bytes.putShort(it) }
        media(path, "audio/raw", bytes.array())
        // The decoder copies each input buffer straight to its output, so the plugin decodes
        // exactly the samples written here.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) })
    }

    @Test
    fun waveformGivesThePeakOfEachRun() {
        pcm("/m/song.m4a", 100, -16384, 0, 8192, 32767, 0, -3000, 0)

        // Eight samples make four runs of two. Each value is the largest magnitude in its run
        // divided by 32768: for example, (100, -16384) gives 0.5 and (32767, 0) gives 32767/32768.
        assertEquals(listOf(0.5, 0.25, 32767 / 32768.0, 3000 / 32768.0),
            call("getMusicWaveform", mapOf("filePath" to "/m/song.m4a", "sampleCount" to 4)))
    }

    @Test
    fun rmsOfTheDecodedSamples() {
        pcm("/m/tone.m4a", 16384, -16384, 16384, -16384)
        // Every sample has magnitude 16384, so the root mean square is 16384 / 32768 = 0.5.
        assertEquals(0.5, call("getAudioRms", mapOf("filePath" to "/m/tone.m4a", "startTime" to 0.0)) as Double, 1e-4)
    }

    @Test
    fun aacSegmentsAreJoinedIntoOneFile() {
        listOf("/m/a.m4a", "/m/b.m4a").forEach { path ->
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) },
                ByteArray(2048) { it.toByte() })
        }
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "joined.m4a").path
        // Four 512-byte samples 33,333 us apart in each file: the first two of a, then all of b.
        val segments = listOf("/m/a.m4a" to 0.05, "/m/b.m4a" to 1.0).map { (path, duration) ->
            mapOf("filePath" to path, "startTime" to 0.0, "duration" to duration) }
        // The call answers with the output path it was given.
        assertEquals(out, call("concatenateAudioSegmentsToFile", mapOf("outputPath" to out, "segments" to segments)))
        // The file length counts exactly the six copied samples, 6 x 512 = 3072 bytes.
        assertEquals(6 * 512L, File(out).length())
    }

    @Test
    fun musicDurationComesFromTheTrack() {
        media("/m/long.m4a", "audio/mp4a-latm", durationUs = 4_500_000)
        // The duration comes from the track's KEY_DURATION and is returned unchanged, in
        // microseconds.
        assertEquals(4_500_000L, call("getMusicDurationUs", "/m/long.m4a"))
    }
}
