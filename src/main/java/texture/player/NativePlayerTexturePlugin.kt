/*
 * Connects Flutter method and event channels to native video players that draw into Flutter
 * textures, with all state keyed by one integer texture id. getTextureId creates the texture
 * entry, a per-texture event channel and usually a player. initAsset then loads media, sizes the
 * texture buffer, wraps it in a Surface and replies only when the player's load callback fires.
 * play, pause, seek, mute, setLoop and setProgressUpdateMs forward to that player. clear tears one
 * id down, and detaching from the engine tears down every id.
 */
package texture.player

import android.content.Context
import android.view.Surface
import app.log.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

class NativePlayerTexturePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private var messenger: BinaryMessenger? = null
    private var textureRegistry: TextureRegistry? = null
    private var context: Context? = null
    private var channel: MethodChannel? = null

    /**
     * Keyed by the texture id narrowed to Int; the same key is used in eventChannels, players and
     * surfaces.
     */
    private val textureEntries = mutableMapOf<Int,TextureRegistry.SurfaceTextureEntry>()
    private val eventChannels = mutableMapOf<Int,EventChannel>()
    private val lock = Any()

    private val players = mutableMapOf<Int,VideoPlayerWrap>()
    private val surfaces = mutableMapOf<Int,Surface>()

    companion object {
        private const val TAG: String = "NativePlayerTexturePlugin"
        private const val CHANNEL_ID = "plugins.ycvbeauty/native_player_texture"
        // Each texture id gets its own channel named this prefix plus the id, so id 7 listens on
        // the prefix followed by 7.
        private const val PLAYER_EVENT_NAME: String = "plugins.ycvbeauty/native_player_texture_progress"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
        context = binding.applicationContext
        // messenger must be set here because createTexture later builds event channels from it
        // with !!.
        channel = MethodChannel(messenger!!, CHANNEL_ID).also { it.setMethodCallHandler(this) }
        textureRegistry = binding.textureRegistry
    }

    /**
     * Stream handlers are cleared before players are released so no player is left holding a sink.
     * textureRegistry is nulled last, which makes isDetached true and turns later createPlayer
     * calls into no-ops.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
        eventChannels.forEach {it.value.setStreamHandler(null)}
        eventChannels.clear()
        releaseAllPlayers()

        textureEntries.forEach {
            it.value.release()
        }
        textureEntries.clear()
        textureRegistry = null
    }

    /**
     * clear, pause and play expect a bare Int id, while the others expect a map holding
     * "textureId". A missing or mistyped argument throws IllegalStateException from the handler
     * instead of replying through result.error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.info(TAG, call.method.toString())
        when (call.method) {
            "getTextureId" -> createTexture(call, result)
            "clear" -> disposeTexture(call, result)
            "initAsset" -> initAsset(call, result)
            "pause" -> pause(call, result)
            "play" -> play(call, result)
            "seek" -> seek(call, result)
            "mute" -> setMuted(call, result)
            "setLoop" -> setLoop(call, result)
            "setProgressUpdateMs" -> setProgressUpdateMs(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Releases the player and its Surface, then the event channel and texture entry for this id.
     */
    private fun disposeTexture(call: MethodCall, result: MethodChannel.Result) {
        // `as? Int?` yields null for a non-Int argument such as a Long, so that case throws the
        // same exception as a missing id.
        val textureId = call.arguments as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        // The player and its Surface are released first, then the event channel and texture entry,
        // so afterwards the id is absent from all four maps.
        releasePlayer(textureId)
        eventChannels.remove(textureId)?.setStreamHandler(null)
        textureEntries.remove(textureId)?.release()
        result.success(true)
    }

    private fun createTexture(call: MethodCall, result: MethodChannel.Result) {
        // When the plugin is detached the registry is null, entry is null and the caller gets the
        // "fail" error.
        val entry = textureRegistry?.createSurfaceTexture()
        if (textureRegistry != null && entry != null) {
            // id() is a Long. It is narrowed to Int for the map keys, while the channel name below
            // uses the Long, which prints the same digits for any id that fits in an Int.
            val textureId = entry.id().toInt()
            textureEntries[textureId] = entry
            EventChannel(messenger!!,PLAYER_EVENT_NAME + entry.id()).apply {
                setStreamHandler(this@NativePlayerTexturePlugin)
            }.also {
                eventChannels[textureId] = it
            }
            // A player is created only when the surface texture is available. Without one, later
            // calls find no player, and initAsset throws.
            if (players[textureId] == null) {
                textureEntries[textureId]?.surfaceTexture()?.let {
                    createPlayer(textureId)
                }
            }
            result.success(textureId)
        } else {
            result.error("fail", "video preview init failed.", null)
        }
    }

    private fun initAsset(call: MethodCall, result: MethodChannel.Result) {
        // `!!` means a call with no arguments fails with a NullPointerException before any field
        // is checked.
        val params = call.arguments<Map<String, Any>>()!!
        val textureId = params["textureId"] as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        val sourceType = params["sourceType"] as? String?
        if (sourceType == null) {
            throw IllegalStateException("sourceType can't not be null")
        }

        val source = params["source"] as? String?
        if (source == null) {
            throw IllegalStateException("source can't not be null")
        }

        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                throw IllegalStateException("player is null for $textureId")
            }
            val item = player.loadMedia(sourceType, source)
            if (item != null) {
                Logger.d(TAG, "sourceType: $sourceType, source: $source, item: $item")
                // The last size argument is the larger side of the media, so a 1920x1080 item
                // passes 1920.
                val cropInfo = player.computeCropInfo(
                    item,
                    0.0,
                    0.0,
                    1.0,
                    1.0,
                    item.width.coerceAtLeast(item.height),
                    true,
                    true,
                    context!!,
                )
                textureEntries[textureId]?.surfaceTexture()?.let { s->
                    s.setDefaultBufferSize(cropInfo.width, cropInfo.height)
                    Surface(s).also {
                        // The new Surface is stored and handed to the player before the previous
                        // one is released, so the player is switched away from the old Surface
                        // before it is freed.
                        val old = surfaces.put(textureId, it)
                        player.setOutputSurface(s, it)
                        old?.release()
                    }
                }
                // The reply is sent from the load callback, possibly after this method returns.
                // getDuration is divided by 1,000,000, matching the microsecond units seek uses,
                // so 90,000,000 becomes 90.0 seconds.
                player.loadVideo(item, cropInfo) { info ->
                    if (info != null) {
                        result.success(mapOf(
                            "duration" to player.getDuration()/1000000.0,
                            "width" to info.width.toDouble(),
                            "height" to info.height.toDouble()))
                    } else {
                        result.error("fail", "load video failed (null info) : $source", null)
                    }
                }
            } else {
                result.error("fail", "load video : $source", null)
            }
        }
    }

    /**
     * Like the other forwarding handlers, an unknown id only logs a warning and still replies
     * success.
     */
    private fun setMuted(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments<Map<String, Any>>()!!
        val textureId = params["textureId"] as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        val isMuted = params["isMuted"] as? Boolean?
        if (isMuted == null) {
            throw IllegalStateException("isMuted can't not be null")
        }

        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                Logger.warn(TAG, "player is null for $textureId")
            }

            player?.setMuted(isMuted)
        }

        result.success(true)
    }

    private fun pause(call: MethodCall, result: MethodChannel.Result) {
        val textureId = call.arguments as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                Logger.warn(TAG, "player is null for $textureId")
            }

            player?.pausePlayback()
        }

        result.success(true)
    }

    private fun play(call: MethodCall, result: MethodChannel.Result) {
        val textureId = call.arguments as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                Logger.warn(TAG, "player is null for $textureId")
            }

            player?.play()
        }

        result.success(true)
    }

    private fun seek(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments<Map<String,Any>>()!!
        val textureId = params["textureId"] as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        // Dart ints arriving as Long would fail this cast and throw, just as a missing value does.
        val milliseconds = params["milliseconds"] as? Int?
        if (milliseconds == null) {
            throw IllegalStateException("milliseconds can't not be null")
        }
        Logger.info(TAG, "seek : $milliseconds")

        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                Logger.warn(TAG, "player is null for $textureId")
            }

            // milliseconds to microseconds
            player?.seekTo(milliseconds * 1000L, false, false)
        }

        result.success(true)
    }

    private fun setLoop(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments<Map<String,Any>>()!!
        val textureId = params["textureId"] as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        val loop = params["loop"] as? Boolean?
        if (loop == null) {
            throw IllegalStateException("loop can't not be null")
        }
        Logger.info(TAG, "setLoop : $loop")

        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                Logger.warn(TAG, "player is null for $textureId")
            }

            player?.setRepeat(loop)
        }

        result.success(true)
    }

    private fun setProgressUpdateMs(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments<Map<String,Any>>()!!
        val textureId = params["textureId"] as? Int?
        if (textureId == null) {
            throw IllegalStateException("textureId can't not be null")
        }
        val ms = params["updateMs"] as? Int?
        if (ms == null) {
            throw IllegalStateException("updateMs can't not be null")
        }
        Logger.info(TAG, "setProgressUpdateMs : $ms")

        synchronized(lock) {
            val player = players[textureId]
            if (player == null) {
                Logger.warn(TAG, "player is null for $textureId")
            }

            // The period is passed through unchanged in milliseconds.
            player?.setProgressPeriod(ms)
        }

        result.success(true)
    }

    /**
     * True both before onAttachedToEngine and after onDetachedFromEngine.
     */
    fun isDetached(): Boolean {
        return textureRegistry == null
    }

    /**
     * Releasing any existing player first keeps at most one player per id. The new player is
     * marked prepared before any media is loaded.
     */
    fun createPlayer(textureId: Int) {
        releasePlayer(textureId)
        if (isDetached()) {
            return
        }

        synchronized(lock) {
            Logger.info(TAG, "instantiateCESAR")
            players[textureId] = VideoPlayerWrap(false).also { it.setPrepared(true) }
        }
    }

    @Synchronized
    fun releaseAllPlayers() {
        // Keys are copied to a list because releasePlayer removes entries from the map during
        // iteration. Each player is suspended before it is released.
        players.keys.toList().forEach {
            players[it]?.suspend()
            releasePlayer(it)
        }
    }

    fun releasePlayer(textureId: Int) {
        Logger.info(TAG, "releaseCESAR ; $textureId")
        // The map removal happens before the lock is taken. If no player is registered, nothing is
        // released, including any Surface stored under that id.
        players.remove(textureId)?.also {
            synchronized(lock) {
                it.setVideoSink(null)
                it.release()
                surfaces.remove(textureId)?.also { s->
                    s.release()
                }
            }
        }
    }

    /**
     * The argument is whatever Dart passes when it listens on the stream and is expected to be the
     * texture id. If no player exists yet, the sink is dropped rather than kept for later.
     */
    override fun onListen(o: Any?, sink: EventChannel.EventSink?) {
        val textureId = o as? Int?
        if (textureId == null) {
            Logger.warn(TAG, "missing texture id to listen events")
        } else {
            synchronized(lock) {
                players[textureId]?.also { it.setEventSink(sink) }
            }
        }
    }

    override fun onCancel(o: Any?) {
        val textureId = o as? Int?
        if (textureId == null) {
            Logger.warn(TAG, "missing texture id to cancel events")
        } else {
            synchronized(lock) {
                // Clearing the sink stops the player from emitting into a cancelled stream. The
                // channel itself stays registered until clear or detach.
                players[textureId]?.also { it.setEventSink(null) }
            }
        }
    }

}
