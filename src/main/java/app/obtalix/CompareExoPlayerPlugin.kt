/*
 * Bridges a Flutter method channel to a shared VideoPlayerManager that plays one or two videos
 * side by side on Flutter textures. onAttachedToEngine saves the messenger, context, texture
 * registry and binding, and registers the method channel. Dart then calls getTextureId to allocate
 * surfaces, initAsset to load sources into them, and after that play, pause, seek, mute or
 * setSpeed. Progress events reach Dart through a per-texture event channel whose sink is stored on
 * the manager. An activity lifecycle observer pauses playback in the background, and
 * onDetachedFromEngine tears everything down.
 */
package app.obtalix

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.log.Logger
import app.media2.FlutterAssetCache
import app.videoplayer.VideoPlayerManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.view.TextureRegistry
import io.flutter.view.TextureRegistry.SurfaceTextureEntry
import media.MediaMetadataRetrieverUtil
import model.MediaInfo

class CompareExoPlayerPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    /**
     * Set in onAttachedToEngine; getTextureId needs it to open the progress event channel.
     */
    var messenger: BinaryMessenger? = null
    var textureRegistry: TextureRegistry? = null
    var context: Context? = null

    private var methodChannel: MethodChannel? = null
    private var flutterPluginBinding: FlutterPluginBinding? = null
    /**
     * Surface entries keyed by texture id narrowed from Long to Int; initAsset looks surfaces up
     * here by the ids Dart sends back.
     */
    private var textureEntries: MutableMap<Int, SurfaceTextureEntry> = mutableMapOf()
    /**
     * Holds only the progress channels opened for main textures, so onDetachedFromEngine can
     * remove their stream handlers.
     */
    private var eventChannels: MutableMap<Int, EventChannel> = mutableMapOf()
    /**
     * Refers to the manager object itself, so every plugin instance drives the same players.
     */
    private val player: VideoPlayerManager = VideoPlayerManager

    @Suppress("NAME_SHADOWING")
    private fun handleGetTextureId(call: MethodCall, result: MethodChannel.Result) {
        // A missing argument map or a non-Int id throws out of onMethodCall instead of replying
        // with result.error.
        val arguments = call.arguments<Map<*, *>>()!!
        val textureId: Int = arguments["textureId"] as? Int
                ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureId: Int = arguments["compareTextureId"] as? Int
                ?: throw IllegalStateException("textureId can't not be null")
        val videoNum: Int = arguments["videoNum"] as? Int
                ?: throw IllegalStateException("videoNum can't not be null")
        val resultMap = mutableMapOf<String, Int>()

        // An id of -1 asks for a new surface; any other value is reused and left out of the reply
        // map.
        if (textureId == -1) {
            val entry = textureRegistry?.createSurfaceTexture()
            if (entry != null) {
                val id = (entry.id()).toInt()
                textureEntries[id] = entry
                resultMap["textureId"] = id
                // The channel name ends with the texture id, so each main texture gets its own
                // progress stream.
                val channel = EventChannel(messenger!!, "plugins.ycvbeauty/compare_exo_video_player_progress" + entry.id())
                channel.setStreamHandler(this)
                eventChannels[id] = channel
            } else {
                result.error("fail", "video preview init failed.", null)
                return
            }
        }

        // A compare surface is made only for two-video sessions. For example, -1, -1 and videoNum
        // 1 reply with only "textureId".
        if (compareTextureId == -1 && videoNum > 1) {
            val entry = textureRegistry?.createSurfaceTexture()
            if (entry != null) {
                val id = (entry.id()).toInt()
                textureEntries[id] = entry
                resultMap["compareTextureId"] = id
            } else {
                result.error("fail", "video preview init failed.", null)
                return
            }
        }
        // Releases the shared player before replying, so earlier playback is gone before initAsset
        // runs.
        player.release()
        result.success(resultMap)
    }


    @Suppress("NAME_SHADOWING")
    private fun handleInitAsset(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments<Map<*, *>>()!!
        val textureId: Int = arguments["textureId"] as? Int
                ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureId: Int = arguments["compareTextureId"] as? Int
                ?: throw IllegalStateException("compareTextureId can't not be null")
        val sourceType: String = arguments["sourceType"] as? String
                ?: throw IllegalStateException("sourceType can't not be null")
        val source: List<*> = arguments["source"] as? List<*>
                ?: throw IllegalStateException("source can't not be null")
        // Falls back to 1f when speed is absent or not sent as a Double.
        val speed = (arguments["speed"] as? Double)?.toFloat() ?: 1f

        Logger.debug(TAG, "source: $source")

        // source[0] must exist, and item1!! throws if createMediaItem returned null.
        val item1 = createMediaItem(sourceType, source[0].toString())
        val item2 = if (source.size > 1) createMediaItem(sourceType, source[1].toString()) else null

        val video = arrayListOf(item1!!.uri!!)

        Logger.debug(TAG, "item2: ${item2?.uri}")
        // The second video is added only when a second source exists and resolved to a uri, so the
        // list holds one or two entries.
        if (item2?.uri != null) {
            video.add(item2.uri!!)
        }
        Logger.debug(TAG, "video: $video")

        // If context is null, initPlayers is not called and no reply is sent. Otherwise the reply
        // comes later, from the callback, with the video infos.
        context?.let { it ->
            player.initPlayers(it,
                    listOf(textureEntries[textureId], textureEntries[compareTextureId]),
                    video,
                    speed,
                    { videoInfos -> result.success(videoInfos) })
        }
    }

    @Suppress("NAME_SHADOWING")
    private fun handleMute(call: MethodCall, result: MethodChannel.Result) {
        val muted: Boolean = call.arguments<Map<*, *>>()!!["isMuted"] as? Boolean
                ?: throw IllegalStateException("isMuted can't be null")
        player.setMuted(muted)
        result.success(true)
    }

    private fun handlePlay(result: MethodChannel.Result) {

        player.play()

        result.success(true)
    }

    @Suppress("NAME_SHADOWING")
    private fun handleSeek(call: MethodCall, result: MethodChannel.Result) {
        val position: Int = call.arguments<Map<*, *>>()!!["milliseconds"] as? Int
                ?: throw IllegalStateException("milliseconds can't not be null")

        // Dart sends milliseconds as an Int; they are widened to Long for the manager.
        player.seekAll(position.toLong())

        result.success(true)
    }

    fun handleClear(result: MethodChannel.Result) {
        player.release()
        result.success(true)
    }

    /**
     * Returns null and logs an error for an unrecognised sourceType or a failed load.
     */
    fun createMediaItem(sourceType: String, path: String): MediaInfo? {
        var item: MediaInfo? = null

        if (TextUtils.equals(sourceType, "asset")) {
            // Asset paths are resolved through the Flutter asset lookup and copied into a cache
            // file before metadata is read. Nothing is loaded when context or the binding is null.
            context?.let { fit ->
                flutterPluginBinding?.let { flutterPluginBinding ->
                    val path = flutterPluginBinding.flutterAssets.getAssetFilePathBySubpath(path)
                    val targetPath = FlutterAssetCache.copyToCache(fit, path!!)
                    item = MediaMetadataRetrieverUtil.getVideoMediaItem(targetPath)
                }
            }
        } else if (TextUtils.equals(sourceType, "path")) {
            item = MediaMetadataRetrieverUtil.getVideoMediaItem(path)
        } else if (TextUtils.equals(sourceType, "mediaUrl")) {
            item = MediaMetadataRetrieverUtil.getVideoMediaItemByContentUri(path)
        }

        if (item == null) {
            Logger.error(TAG, "fail to load video :$path")
        }
        Logger.debug(TAG, "[getMediaItem] $item")
        return item
    }

    fun handlePause(result: MethodChannel.Result) {
        player.pauseAll();
        result.success(true)
    }

    fun handleSetLoop(result: MethodChannel.Result) {
        result.success(true)
    }

    @Suppress("NAME_SHADOWING")
    fun handleSetSpeed(call: MethodCall, result: MethodChannel.Result) {
        // The ?.get makes a missing argument map fall through to the same exception as a missing
        // speed.
        val speed: Double = call.arguments<Map<*, *>>()?.get("speed") as? Double
                ?:throw IllegalStateException("speed can't be null")
        player.setPlaybackSpeed(speed.toFloat())
        result.success(true)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Local flag captured by the observer and shared across its events.
        var isPlaying = false
        // Pause playback while the activity is paused and resume it afterwards if it was playing.
        (binding.lifecycle as HiddenLifecycleReference).lifecycle.addObserver(LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                // Resumes only after this observer did the pausing, then clears the flag, so a
                // video the user paused stays paused.
                Lifecycle.Event.ON_RESUME -> if (isPlaying) {
                    player.play();
                    isPlaying = false
                }
                // Checks only the main player; if it is already paused, the flag stays false and
                // resume does nothing.
                Lifecycle.Event.ON_PAUSE -> if (player.isMainPlaying()) {
                    isPlaying = true;
                    player.pauseAll();
                }
                else -> {
                }
            }
        })
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        messenger = binding.binaryMessenger
        context = binding.applicationContext

        // Method calls arrive on this channel; progress streams use the per-texture channels made
        // in getTextureId.
        methodChannel = MethodChannel(messenger!!, "plugins.ycvbeauty/compare_exo_video_utils").also {
            it.setMethodCallHandler(this)
        }

        textureRegistry = binding.textureRegistry
        flutterPluginBinding = binding
    }

    override fun onCancel(arguments: Any?) {
        // Any Int argument clears the single sink on the manager, whichever channel cancelled.
        if (arguments is Int) {
            player.eventSink = null
        } else {
            Logger.error(TAG, "missing texture id to cancel events")
        }
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clears context before shutting down, so a later initAsset call makes no player calls.
        context = null
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        for (value in eventChannels) {
            value.value.setStreamHandler(null)
        }
        eventChannels.clear()
        // The player is released before the surface entries handed to it in initAsset.
        player.release()
        for (value in textureEntries) {
            value.value.release()
        }
        textureEntries.clear()
        textureRegistry = null
        flutterPluginBinding = null
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {

        // The manager holds one sink, so a new listener replaces the sink of any earlier channel.
        if (arguments is Int) {

            player.eventSink = sink

        } else {
            Logger.error(TAG, "missing texture id to listen events")
        }

    }

    /**
     * Logs every method name, then dispatches; unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.info(TAG, call.method)

        when (call.method) {
            "getTextureId" -> {
                handleGetTextureId(call, result)
            }

            "initAsset" -> {
                handleInitAsset(call, result)
            }

            "mute" -> {
                handleMute(call, result)
            }

            "play" -> {
                handlePlay(result)
            }

            "seek" -> {
                handleSeek(call, result)
            }

            "clear" -> {
                handleClear(result)
            }

            "pause" -> {
                handlePause(result)
            }

            "setSpeed" -> {
                handleSetSpeed(call, result)
            }

            "setLoop" -> {
                handleSetLoop(result)
            }

            else -> {
                result.notImplemented()
            }
        }

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }


    companion object {
        /**
         * Log tag used by every Logger call in this class.
         */
        private const val TAG = "CompareExoPlayerPlugin"
    }
}
