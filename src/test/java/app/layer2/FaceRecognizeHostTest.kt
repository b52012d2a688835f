/*
 * Robolectric tests that drive FaceRecognizeHost's timeline the way Dart does: each Pigeon message
 * is encoded with TimelineApi.codec and sent over an engine that has the host registered. The
 * tests then read the results back through the host's own lookups. The first test checks that a
 * reset plus a canvas size become what findClip, getCurrentClip, measureContext and cropFor
 * return. The second checks that rejected edits answer false and leave the previously reset
 * timeline untouched.
 */
package app.layer2

import android.os.Looper
import app.clip.ClipCrop
import app.clip.ClipInfo
import app.clip.ImageClip
import app.clip.TimelineApi
import app.clip.TimelineTrack
import app.clip.TrackType
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import testing.DartSide
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceRecognizeHostTest {
    private val host = FaceRecognizeHost()
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { it.plugins.add(host) }

    /**
     * Each call goes to the Pigeon channel for TimelineApi plus the method name, with the
     * arguments encoded as one list, and the reply is decoded with the same codec. Idling the main
     * looper afterwards lets anything the host posted there run before the caller asserts.
     */
    private fun pigeon(method: String, vararg args: Any?): Any? = DartSide(engine).timeout(0).call("dev.flutter.pigeon.ycvbeauty.TimelineApi.$method",
        TimelineApi.codec.encodeMessage(args.toList())) { TimelineApi.codec.decodeMessage(it) }.also { shadowOf(Looper.getMainLooper()).idle() }

    private fun clip(uuid: String) = ClipInfo(uuid, 0.0, 2.0, 1.0, 1.0,
        imageClip = ImageClip("file", "file:///$uuid.png", ClipCrop(0.1, 0.2, 0.5, 0.5, 0, 90, false), null))

    @Test
    fun timelineSentOnTimelineApiIsWhatTheHostReads() {
        val tracks = listOf(TimelineTrack("t1", TrackType.MASTER, listOf(clip("a"), clip("b"))))
        // A Pigeon reply wraps the method's return value in a list, so a successful call reads
        // back as listOf(true).
        assertEquals(listOf(true), pigeon("reset", tracks))
        assertEquals(listOf(true), pigeon("setCanvasSize", 1080L, 1920L, false))

        assertEquals("file:///b.png", host.findClip("b")?.imageClip?.source)
        // With no uuid given, the current clip is the first clip of the master track.
        assertEquals("a", host.getCurrentClip(null)?.uuid)
        assertEquals(1080, host.measureContext().width)
        val crop = host.cropFor("a")!!
        assertEquals(90, crop.rotationDegrees)
        // The expected 0.6 is the crop's first value 0.1 plus its third value 0.5.
        assertEquals(0.6f, crop.clipCrop.rect.right, 1e-6f)
        assertNull(host.cropFor("nope"))
    }

    @Test
    fun rejectedEditLeavesTheTimeline() {
        pigeon("reset", listOf(TimelineTrack("t1", TrackType.MASTER, listOf(clip("a")))))
        // Two tracks sharing the id "x" make the reset invalid, so it answers false.
        val twice = listOf(TimelineTrack("x", TrackType.MASTER), TimelineTrack("x", TrackType.PIP))
        assertEquals(listOf(false), pigeon("reset", twice))
        // No music track was ever reset into the timeline, so updating clips on one is refused as
        // well.
        assertEquals(listOf(false), pigeon("updateClips", TrackType.MUSIC, null, listOf(clip("m")), false, false))
        assertEquals("a", host.findClip(null)?.uuid)
        assertNull(host.findClip("m"))
    }
}
