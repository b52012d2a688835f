/*
 * Bridges a Flutter method channel to ComparePlayer instances keyed by texture id, each drawing
 * into Flutter surface textures. getTextureId must run first: it creates the surface textures, a
 * per-texture progress event channel and the player. initAsset then resolves one or two media
 * sources and sets up that player, and the other calls steer it by texture id. getTextureId and
 * clear run on the calling thread, while all other calls run one at a time on a single shared
 * executor thread and reply through ResultDispatcher. Activity pause and resume pause the players
 * that were playing and later restart only those, and engine detach releases everything.
 */
package app.obtalix

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.log.Logger
import app.media2.FlutterAssetCache
import app.player.ComparePlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.MediaInfo
import media.MediaMetadataRetrieverUtil
import threadpool.fragment.NamedThreadFactory
import video.player.VideoPlayerPlugin

class ObtaLixPlayerPlugin : FlutterPlugin ,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware {
    /**
     * Engine-scoped handles set in onAttachedToEngine; getTextureId and initAsset rely on them
     * with !!.
     */
    private var messenger: BinaryMessenger? = null
    private var textureRegistry: TextureRegistry? = null
    private var context: Context? = null
    private var methodChannel: MethodChannel? = null
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    companion object {

        /**
         * Shared by every plugin instance because it lives in the companion; SupervisorJob keeps
         * one failed call coroutine from cancelling the others.
         */
        private val scope =
            CoroutineScope(Dispatchers.Default + SupervisorJob())


        /**
         * One thread at most, so queued method calls run strictly in arrival order; core timeout
         * lets the thread end after 30 idle seconds and be recreated on the next call.
         */
        private val executor = ScheduledThreadPoolExecutor(
            1,
            NamedThreadFactory.create("PfVideoPlayerPlugin_Executor")
        ).apply {
            setKeepAliveTime(30L, TimeUnit.SECONDS)
            maximumPoolSize = 1
            allowCoreThreadTimeOut(true)
        }.asCoroutineDispatcher()

        private val dispatcher: CoroutineDispatcher
            get() = executor


        /**
         * Lets the companion's coroutine code reach the private member handler of a given plugin
         * instance.
         */
        private fun dispatchMethodCall(
            plugin: ObtaLixPlayerPlugin,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            plugin.handleMethodCall(call, result)
        }

        /**
         * ON_PAUSE records only players not already paused, so a video the user paused stays
         * paused after ON_RESUME; e.g. players 3 playing and 5 paused gives playingPlayers {3},
         * and resume plays only 3 and then empties the map.
         */
        private fun onLifecycleEvent(
            playingPlayers: MutableMap<Int, ComparePlayer>,
            plugin: ObtaLixPlayerPlugin,
            source: LifecycleOwner,
            event: Lifecycle.Event
        ) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    for (player in playingPlayers) {
                        player.value.play()
                    }
                    playingPlayers.clear()
                }

                Lifecycle.Event.ON_PAUSE -> {
                    for (player in plugin.players) {
                        if (!player.value.isPaused()) {
                            playingPlayers[player.key] = player.value
                            player.value.pause()
                        }
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Written by getTextureId on the calling thread and read by initAsset on the executor thread.
     */
    private val textures = mutableMapOf<Int, TextureRegistry.TextureEntry>()
    private val eventChannels = mutableMapOf<Int, EventChannel>()
    /**
     * A concurrent map because it is read from the executor thread, the calling thread and the
     * lifecycle observer.
     */
    private val players: MutableMap<Int, ComparePlayer> = ConcurrentHashMap()


    /**
     * Wraps a reply so that success, error and notImplemented are each launched as a coroutine in
     * VideoPlayerPlugin.scope instead of being answered on the executor thread.
     */
    private class ResultDispatcher(private val resultTarget: MethodChannel.Result) :
        MethodChannel.Result {
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            VideoPlayerPlugin.scope.launch {
                resultTarget.error(
                    errorCode, errorMessage, errorDetails
                )
            }
        }

        override fun notImplemented() {
            VideoPlayerPlugin.scope.launch {
                resultTarget.notImplemented()
            }
        }

        override fun success(result: Any?) {
            VideoPlayerPlugin.scope.launch {
                resultTarget.success(result)
            }
        }
    }

    /**
     * Names handled synchronously in onMethodCall; both reply through the raw result rather than
     * ResultDispatcher.
     */
    private val immediateMethods = setOf("getTextureId", "clear")

    /**
     * The binding's lifecycle is cast to HiddenLifecycleReference to reach the androidx Lifecycle;
     * each attach gets its own playingPlayers map, captured by the observer and kept between pause
     * and resume.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val playingPlayers = mutableMapOf<Int, ComparePlayer>()
        val lifecycle = binding.lifecycle as HiddenLifecycleReference
        lifecycle.lifecycle.addObserver(
            LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
                onLifecycleEvent(
                    playingPlayers, this, source, event
                )
            }
        )
    }

    /**
     * Registers this instance as the handler for the shared method channel; event channels are
     * created later, one per texture, in getTextureId.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger

        context = binding.applicationContext
        methodChannel =
            MethodChannel(messenger!!, "plugins.ycvbeauty/compare_video_utils").also {
                it.setMethodCallHandler(this)
            }
        textureRegistry = binding.textureRegistry
        this.pluginBinding = binding
    }

    /**
     * Dart passes the texture id as the stream argument; clearing the sink stops progress events
     * for that player only.
     */
    override fun onCancel(arguments: Any?) {
        val textureId = arguments as? Int
        if (textureId != null) {
            players[textureId]?.setEventSink(null)
        } else {
            Logger.w(ObtaLixPlayerPlugin::class.java.simpleName, "missing texture id to cancel events")
        }

    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Stream handlers are removed before textures and players are released, and each map is
     * cleared after its loop so no later call reaches a released object.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        for (entry in eventChannels) {
            entry.value.setStreamHandler(null)
        }
        eventChannels.clear()
        for (entry in textures) {
            entry.value.release()
        }
        textures.clear()
        for (entry in players) {
            entry.value.release()
        }
        players.clear()
        textureRegistry = null
        pluginBinding = null

    }

    /**
     * Every progress event channel shares this handler, so the texture id argument picks which
     * player receives the sink; an unknown id is ignored without a log.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        val textureId = arguments as? Int
        if (textureId != null) {
            players[textureId]?.setEventSink(events)
        } else {
            Logger.w(ObtaLixPlayerPlugin::class.java.simpleName, "missing texture id to listen events")
        }
    }

    /**
     * Any other method is queued on the single-thread dispatcher, so a slow call such as initAsset
     * delays every call queued after it.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.i(ObtaLixPlayerPlugin::class.java.simpleName, call.method);
        if (immediateMethods.contains(call.method)) {
            handleMethodCall(call, result)
        } else {
            scope.launch {
                withContext(dispatcher) {
                    dispatchMethodCall(this@ObtaLixPlayerPlugin, call, result)
                }
            }
        }

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    /**
     * Releases the player but leaves it, its texture and its event channel in their maps.
     */
    private fun clear(call: MethodCall, result: MethodChannel.Result) {
        val textureId = call.arguments as? Int
            ?: throw  IllegalStateException("textureId can't not be null")
        players[textureId]?.release()
        result.success(true)
    }

    /**
     * Only initAsset turns a thrown exception into an error reply; exceptions from the other
     * handlers propagate to onMethodCall or to the launching coroutine.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val resultDispatcher = ResultDispatcher(result)

        when (call.method) {
            "getTextureId" -> getTextureId(call, result)
            "initAsset" -> try { initAsset(call, resultDispatcher) } catch (e: Exception) { resultDispatcher.error(e.javaClass.canonicalName ?: "fail", e.localizedMessage, null) }
            "mute" -> setMuted(call, resultDispatcher)
            "play" -> play(call, resultDispatcher)
            "pause" -> pause(call, resultDispatcher)
            "setSpeed" -> setSpeed(call, resultDispatcher)
            "setLoop" -> setLoop(call, resultDispatcher)
            "seek" -> seek(call, resultDispatcher)
            "setProgressUpdateMs" -> setProgressUpdateMs(call, resultDispatcher)
            "clear" -> clear(call, result)
            "export" -> export(call, resultDispatcher)
            else -> resultDispatcher.notImplemented()
        }
    }

    /**
     * Start and end times are multiplied by 1,000,000 before export, e.g. 1.5 becomes 1500000.0;
     * targetFps is optional and passed as null when absent. The reply is true as soon as
     * exportVideo returns, even when no player exists for the id.
     */
    private fun export(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()!!
        val textureId = map["textureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val source = map["source"] as? String
            ?: throw IllegalStateException("source can't not be null")
        val startTime = map["startTime"] as? Double
            ?: throw IllegalStateException("startTime can't not be null")
        val endTime = map["endTime"] as? Double
            ?: throw IllegalStateException("endTime can't not be null")
        val outputPath = map["outputPath"] as? String
            ?: throw IllegalStateException("outputPath can't not be null")
        val targetFps = map["targetFps"] as? Int
        players[textureId]?.exportVideo(
            context!!, source, outputPath,
            startTime * 1000000, endTime * 1000000, targetFps
        );
        result.success(true)
    }


    /**
     * Chooses how a source string is resolved from sourceType; an unknown type yields null, and
     * every null result is logged as a load failure.
     */
    private fun getMediaItem(sourceType: String, source: String): MediaInfo? {
        return when {
            TextUtils.equals(sourceType, "path") -> { // Load from local path
                MediaMetadataRetrieverUtil.getVideoMediaItem(source)
            }
            TextUtils.equals(sourceType, "asset") -> {
                context?.let { appContext ->
                    pluginBinding?.run {
                        // Resolves the Flutter asset subpath, copies the asset into the cache and
                        // reads the metadata from that copy; without a context or binding the
                        // result is null.
                        val assetPath = flutterAssets.getAssetFilePathBySubpath(source)
                        val string = FlutterAssetCache.copyToCache(appContext, assetPath!!)
                        MediaMetadataRetrieverUtil.getVideoMediaItem(string)
                    }
                }

            }
            TextUtils.equals(sourceType, "mediaUrl") -> { // Load from content uri
                MediaMetadataRetrieverUtil.getVideoMediaItemByContentUri(source)
            }

            TextUtils.equals(sourceType, "id") -> {
                MediaMetadataRetrieverUtil.resolveMediaItem(source)
            }
            else -> {
                null
            }
        }.also {
            if (it == null) {
                Logger.w(ObtaLixPlayerPlugin::class.java.simpleName, "fail to load video :${source}")
            }
            Logger.d(ObtaLixPlayerPlugin::class.java.simpleName, "[getMediaItem] $it")
        }
    }


    /**
     * A textureId of -1 asks for a new main texture, and a compareTextureId of -1 asks for a
     * second one only when videoNum exceeds 1. E.g. (-1, -1, 2) replies {textureId: a,
     * compareTextureId: b}, while (-1, -1, 1) replies {textureId: a}. Keys for textures not
     * created are left out of the reply.
     */
    private fun getTextureId(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()!!
        val textureId = (map["textureId"] as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureId = (map["compareTextureId"] as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        val videoNum = (map["videoNum"] as? Int)
            ?: throw IllegalStateException("videoNum can't not be null")
        val asset = mutableMapOf<String, Any?>()

        if (textureId == -1) {
            val textureEntry = textureRegistry?.createSurfaceTexture()
            if (null != textureEntry) {
                val mTextureId = textureEntry.id().toInt()
                textures[mTextureId] = textureEntry

                asset.put("textureId", mTextureId)

                // The channel name ends with the texture id, so Dart can subscribe to progress for
                // this texture alone.
                val eventChannel =
                    EventChannel(
                        messenger!!,
                        "plugins.ycvbeauty/compare_video_player_progress${textureEntry.id()}"
                    )
                eventChannel.setStreamHandler(this)
                eventChannels[mTextureId] = eventChannel

                // A player is created only for the main texture; the compare texture gets neither
                // a player nor an event channel.
                if (players[mTextureId] == null) {
                    val player = ComparePlayer()
                    players[mTextureId] = player
                }


            } else {
                result.error("fail", "video preview init failed.", null)
                return
            }
        }
        // If the second texture cannot be created, the first one stays registered and the call
        // still replies with an error.
        if (compareTextureId == -1 && videoNum > 1) {
            val textureEntry = textureRegistry?.createSurfaceTexture()
            if (null != textureEntry) {
                val mTextureId = textureEntry.id().toInt()
                textures[mTextureId] = textureEntry
                asset.put("compareTextureId", mTextureId)
            } else {
                result.error("fail", "video preview init failed.", null)
                return
            }
        }
        result.success(asset)
    }

    /**
     * Requires getTextureId to have created both the player and the textures it names; a missing
     * first source or texture throws, and handleMethodCall turns that into an error reply. Speed
     * defaults to 1.0 when absent.
     */
    private fun initAsset(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()!!
        val textureId = (map["textureId"] as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureId = (map["compareTextureId"] as? Int)
            ?: throw IllegalStateException("compareTextureId can't not be null")
        val sourceType: String = map["sourceType"] as? String
            ?: throw IllegalStateException("sourceType can't not be null")
        val source: List<Any> = map["source"] as? List<Any>
            ?: throw IllegalStateException("source can't not be null")
        val player = players[textureId]
            ?: throw IllegalStateException("player is null for $textureId")
        val speed = (map["speed"] as? Double)?.toFloat() ?: 1.0f
        Logger.d(ObtaLixPlayerPlugin::class.java.simpleName, "source: $source")
        val item1: MediaInfo? = getMediaItem(sourceType, source[0].toString())
        // A second source is read only when the list has more than one entry.
        val item2 = if (source.size > 1) getMediaItem(sourceType, source[1].toString()) else null
        // If the second source fails to load it is dropped, and the player is set up with the
        // first video alone.
        val video = mutableListOf(item1?.path!!)
        Logger.d(ObtaLixPlayerPlugin::class.java.simpleName, "item2: ${item2?.path}")
        item2?.path?.let {
            video.add(it)
        }
        Logger.d(ObtaLixPlayerPlugin::class.java.simpleName, "video: $video")
        // When context is null this block is skipped and no reply is sent.
        context?.apply {
            val st =
                (textures[textureId]!! as TextureRegistry.SurfaceTextureEntry).surfaceTexture()
            // A compareTextureId of -1 means no second surface, so the player gets null for it.
            val cst =
                if (compareTextureId == -1) null else (textures[compareTextureId]!! as TextureRegistry.SurfaceTextureEntry).surfaceTexture()
            player.setup(this, video, st, cst, speed)
            Logger.d(ObtaLixPlayerPlugin::class.java.simpleName, "info: ${player.getVideoInfo()}")

            // Busy-wait until the player reports it is ready
            while (!player.isReady())  {
            }

            // The loop above holds the single executor thread until the player is ready, so no
            // other queued call runs until this reply is made.
            result.success(player.getVideoInfo())
        }
    }

    /**
     * An unknown texture id is ignored, but the reply is still true.
     */
    private fun setMuted(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()!!
        val textureId = (map["textureId"] as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        val isMuted = (map["isMuted"] as? Boolean)
            ?: throw IllegalStateException("isMuted can't be null")
        players[textureId]?.let {
            it.setAudioMuted(isMuted)
        }
        result.success(true)
    }

    fun setProgressUpdateMs(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()!!
        val textureId = (map["textureId"] as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        // Accepting any Number lets Dart send an int or a long; it is converted to Long.
        val updateMs = (map["updateMs"] as? Number)
            ?: throw IllegalStateException("updateMs can't not be null")
        players[textureId]?.setProgressUpdateMs(updateMs.toLong())
        result.success(true)
    }

    /**
     * Milliseconds are multiplied by 1000 before seeking, e.g. 250 becomes 250000. The reply is
     * left to seekTo, so when no player exists for the id no reply is sent.
     */
    private fun seek(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()!!
        val textureId = (map["textureId"] as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        val milliseconds = (map["milliseconds"] as? Number)
            ?: throw IllegalStateException("milliseconds can't not be null")
        players[textureId]?.seekTo(
            milliseconds.toLong() * 1000,
            result
        )
    }

    /**
     * Replies true without reading the arguments or changing any player.
     */
    private fun setLoop(call: MethodCall, result: MethodChannel.Result) {
        result.success(true)
    }


    /**
     * Speed must arrive as a Double; an integer value from Dart fails the cast and throws.
     */
    private fun setSpeed(call: MethodCall, result: MethodChannel.Result) {
        val dataMap = call.arguments<Map<String, Any?>?>()
        val textureId = (dataMap?.get("textureId") as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        val speed = (dataMap?.get("speed") as? Double) ?: throw IllegalStateException("speed can't be null")
        val player = players[textureId]
        player?.setSpeed(speed.toFloat())
        result.success(true)
    }

    /**
     * Unlike most calls, play, pause and clear take the bare texture id as their argument rather
     * than a map.
     */
    private fun play(call: MethodCall, result: MethodChannel.Result) {
        val textureId = (call.arguments as? Int)
            ?: throw IllegalStateException("textureId can't not be null")
        players[textureId]
            ?.run {
                this.play()
            }
        result.success(true)
    }


    private fun pause(call: MethodCall, result: MethodChannel.Result) {
        val textureId = call.arguments as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        players[textureId]?.pause()
        result.success(true)
    }
}
