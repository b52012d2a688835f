package app.layer2

import android.graphics.RectF
import app.clip.ClipInfo
import app.clip.TimelineApi
import app.clip.TimelineTrack
import app.clip.TrackType
import app.effect2.EffectServicePlugin
import app.facerecognize.FaceRecognizePlugin
import app.playback.VideoSizeInfo
import audio.AudioSettingsPlugin
import app.preview.PreviewSize
import app.sticker.TextUtilsPlugin
import com.torletro.youcammakeup.core.VenusLive
import com.torletro.youcammakeup.core.VenusLiveHolder
import facetrack.FaceSpan
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the timeline Dart sends on the pigeon TimelineApi and the canvas size, and backs the plugins it
 * creates (face recognition, text sizing, audio settings, effect service), so they all read one state.
 */
class FaceRecognizeHost : FlutterPlugin, TimelineApi {
    private val editor = TimelineEditor()
    private var messenger: BinaryMessenger? = null
    private val detachers = mutableListOf<() -> Unit>()

    @Volatile
    private var canvas = PreviewSize(0, 0)
    private var canvasBackground: Pair<String?, String?> = null to null
    private var canvasEffect: Map<String, Any?> = emptyMap()
    private val clipProfiles = ConcurrentHashMap<String, List<Map<String, Any?>>>()
    private val faceTracks = ConcurrentHashMap<String, Map<Long, FaceSpan>>()
    private var trimmingClipId: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
        TimelineApi.setUp(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TimelineApi.setUp(binding.binaryMessenger, null)
        messenger = null
        detachers.forEach { it() }
        detachers.clear()
    }

    /** video_recognize: face recognition on this host's clips. */
    fun createAnalyzerPlugin(): FlutterPlugin = FaceRecognizePlugin().also {
        it.attachHost(this)
        detachers += it::detachHost
    }

    /** text_utils: text and image stickers sized against this host's canvas. */
    fun createOverlayPlugin(): FlutterPlugin = TextUtilsPlugin().also { it.setPlugin(this) }

    /** audio_settings: audio checks on this host's current clip. */
    fun createTrackerPlugin(): FlutterPlugin = AudioSettingsPlugin().also {
        it.setPlugin(this)
        detachers += it::clearPlugin
    }

    /** effect_service: faces for the effects, found by this host's Venus instances. */
    fun createDetectorPlugin(): FlutterPlugin = EffectServicePlugin().also {
        it.setPlugin(this)
        detachers += it::clearPlugin
    }

    /** The live Venus instances the plugins work with: the process's shared one, once created. */
    val venusLives: List<VenusLive> get() = listOfNotNull(VenusLiveHolder.instance)

    fun findClip(uuid: String?): ClipInfo? = editor.findClip(uuid)

    /** A null id is the current clip: the first clip of the first MASTER track. */
    fun getCurrentClip(id: String?): ClipInfo? = editor.findClip(id)

    /**
     * The clip's crop as a normalized rect with its quarter-turn rotation, decoded at the source's own size (the
     * timeline holds no pixel size); null for an unknown clip.
     */
    fun cropFor(uuid: String): VideoSizeInfo? {
        val clip = findClip(uuid) ?: return null
        val crop = clip.videoClip?.crop ?: clip.imageClip?.crop ?: return null
        val rect = RectF(crop.tx.toFloat(), crop.ty.toFloat(), (crop.tx + crop.sx).toFloat(), (crop.ty + crop.sy).toFloat())
        return VideoSizeInfo(0, 0, RenderConversions.normalizeRotation(crop.rotateDegree, false), VideoSizeInfo.Crop(rect))
    }

    /** Keeps the face spans (by frame time in µs) of a clip for the frames that show it. */
    fun applyFaceTracks(uuid: String, spans: Map<Long, FaceSpan>, updateFrame: Boolean) {
        faceTracks[uuid] = spans
    }

    fun measureContext(): PreviewSize = canvas

    override fun reset(tracks: List<TimelineTrack>, callback: (Result<Boolean>) -> Unit) {
        callback(Result.success(editor.tryReplaceProject(tracks)))
    }

    override fun updateTracks(type: TrackType, tracks: List<TimelineTrack>, shouldSelect: Boolean, autoScroll: Boolean, callback: (Result<Boolean>) -> Unit) {
        callback(Result.success(editor.tryReplaceTracks(type, tracks)))
    }

    override fun updateClips(type: TrackType, clipId: String?, clips: List<ClipInfo>, selectClipAfterUpdate: Boolean, grouping: Boolean, callback: (Result<Boolean>) -> Unit) {
        callback(Result.success(editor.tryReplaceClips(type, clipId, clips)))
    }

    override fun applyClips(type: TrackType, clipId: String?, clips: List<ClipInfo>, selectClipAfterUpdate: Boolean, grouping: Boolean, rightSwap: Boolean, callback: (Result<Boolean>) -> Unit) {
        callback(Result.success(editor.tryReplaceClips(type, clipId, clips)))
    }

    override fun applyOrderedProfiles(profiles: List<Map<String, Any?>>, selectClipAfterUpdate: Boolean, grouping: Boolean, callback: (Result<Boolean>) -> Unit) {
        profiles.groupBy { it["uuid"] as? String ?: "" }.forEach { (uuid, list) -> clipProfiles[uuid] = list }
        callback(Result.success(true))
    }

    override fun updateClipProfiles(profiles: Map<String, List<Map<String, Any?>>>, selectClipAfterUpdate: Boolean, grouping: Boolean, callback: (Result<Boolean>) -> Unit) {
        clipProfiles.putAll(profiles)
        callback(Result.success(true))
    }

    override fun setCanvasSize(width: Long, height: Long, triggerComposition: Boolean, callback: (Result<Boolean>) -> Unit) {
        canvas = PreviewSize(width.toInt(), height.toInt())
        callback(Result.success(true))
    }

    override fun setCanvasBackground(type: String?, value: String?, callback: (Result<Boolean>) -> Unit) {
        canvasBackground = type to value
        callback(Result.success(true))
    }

    override fun setCanvasEffect(effect: Map<String, Any?>, shouldPlay: Boolean, force: Boolean, callback: (Result<Boolean>) -> Unit) {
        canvasEffect = effect
        callback(Result.success(true))
    }

    /** Starts trimming a clip of the timeline; false for an unknown clip. */
    override fun trimStart(clipId: String, callback: (Result<Boolean>) -> Unit) {
        val known = findClip(clipId) != null
        if (known) trimmingClipId = clipId
        callback(Result.success(known))
    }

    override fun trimEnd(callback: (Result<Unit>) -> Unit) {
        trimmingClipId = null
        callback(Result.success(Unit))
    }
}
