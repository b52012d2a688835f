/*
 * Bridges the Flutter method channel "pf_flutter_video_player" to native VideoPlayer instances
 * keyed by texture id, and adds thumbnail, video-info and transcode-check helpers built on
 * MediaUtils. onAttachedToEngine stores the messenger, texture registry and binding that the
 * handlers read later. onMethodCall runs getTextureId and clear inline, queues every other method
 * on a single-thread dispatcher, and dispatchMethod then routes each call by name. getTextureId
 * has to come first, because it creates the surface texture, the per-texture progress EventChannel
 * and the VideoPlayer that initAsset, play, pause, seek, mute and export look up by id. Thumbnail
 * work moves to a CPU-sized pool and replies through the main looper, and engine detach disposes
 * players, releases textures and shuts that pool down.
 */
package video.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.audio2.DecoderException
import app.audio2.ErrorCodeException
import app.audio2.VideoPlayer
import app.context.AppContextHolder
import app.log.Logger
import app.media.MediaUtils
import app.render2.SurfaceException
import app.render2.ErrorCodeException as RenderErrorCodeException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import threadpool.fragment.NamedThreadFactory

/** VideoPlayerPlugin */
class VideoPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware {

    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private var channel: MethodChannel? = null

    /**
     * Kept so that getTextureId can open a per-texture EventChannel later; it is read there with
     * !!, so getTextureId depends on onAttachedToEngine having run first.
     */
    private var messenger: BinaryMessenger? = null
    /**
     * Source of SurfaceTexture entries; it is null after engine detach, and getTextureId then
     * answers "video preview init failed." instead of creating an entry.
     */
    private var textureRegistry: TextureRegistry? = null

    /**
     * Holds every created SurfaceTextureEntry, both main and compare, by its id, so that initAsset
     * can fetch the surface to render into and engine detach can release each one.
     */
    private var textureEntries = mutableMapOf<Int, TextureRegistry.SurfaceTextureEntry>()

    /**
     * One progress EventChannel per main texture id, kept so that engine detach can unset each
     * stream handler.
     */
    private var eventChannels = mutableMapOf<Int, EventChannel>()

    /**
     * A ConcurrentHashMap because players are added by getTextureId on the calling thread, read by
     * most handlers on the dispatcher thread, and iterated by the activity lifecycle observer.
     */
    private var players: MutableMap<Int, VideoPlayer> = ConcurrentHashMap()

    /**
     * Volatile so that the dispatcher thread sees the value set by onDetachedFromEngine; initAsset
     * uses it to answer "engine already detached" rather than throw when the players map has
     * already been emptied.
     */
    @Volatile
    private var detached: Boolean = false

    /**
     * Needed by resolveSource for Flutter asset lookup and passed to MediaUtils.getVideoInfo in
     * needTranscode; once engine detach clears it, "asset" sources resolve to null.
     */
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    /**
     * 线程数量取 CPU 核心数量。
     */
    private val decodeExecutor = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors()
    )

    /**
     * Methods answered on the calling thread without the dispatcher hop; their handlers receive
     * the raw Result instead of ResultWrapper.
     */
    private val synchronousMethods = setOf("getTextureId", "clear")

    /**
     * Companion members are static, so the context, the serial dispatcher and the main scope are
     * shared by every plugin instance, and context holds whatever the most recent attach stored.
     */
    companion object {

        // Application context from the latest onAttachedToEngine; it is lateinit, so a handler
        // that runs before any attach throws UninitializedPropertyAccessException.
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        // A single worker thread, so all non-synchronous method calls run one at a time in arrival
        // order and a slow initAsset or export delays every later call. Because core timeout is
        // allowed, the thread may exit after 30 idle seconds and is recreated for the next task.
        private val dispatcher = ScheduledThreadPoolExecutor(
            1,
            NamedThreadFactory.create("PfVideoPlayerPlugin_Executor")
        ).apply {
            setKeepAliveTime(30, TimeUnit.SECONDS) // 线程存活时间
            maximumPoolSize = 1 // 最大线程数
            allowCoreThreadTimeOut(true)
        }.asCoroutineDispatcher()

        // Main-dispatcher scope used both to start the dispatcher hop and to deliver ResultWrapper
        // replies; SupervisorJob stops a failed child from cancelling its siblings.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    /**
     * Resets detached first so that initAsset stops reporting "engine already detached" after a
     * reattach; the channel name must match the one used on the Dart side.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        detached = false
        messenger = flutterPluginBinding.binaryMessenger
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(messenger!!, "pf_flutter_video_player")
        channel!!.setMethodCallHandler(this)
        textureRegistry = flutterPluginBinding.textureRegistry
        pluginBinding = flutterPluginBinding
    }

    /**
     * Non-synchronous calls are launched from the main scope and switched onto the dispatcher, so
     * this method returns before they run, and they complete in arrival order relative to one
     * another.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (synchronousMethods.contains(call.method)) {
            dispatchMethod(call, result)
            return
        }
        scope.launch {
            withContext(dispatcher) {
                dispatchMethod(call, result)
            }
        }
    }

    /**
     * 包装 Result，确保所有方法的返回回调都是在主线程
     */
    private class ResultWrapper(private val result: MethodChannel.Result) : MethodChannel.Result {
        /**
         * Each reply is launched again on the Main scope, so handlers running on the dispatcher
         * thread can answer from there; delivery happens after the handler has returned.
         */
        override fun success(p0: Any?) {
            scope.launch { result.success(p0) }
        }

        override fun error(errorCode: String, p1: String?, p2: Any?) {
            scope.launch { result.error(errorCode, p1, p2) }
        }

        override fun notImplemented() {
            scope.launch { result.notImplemented() }
        }
    }

    /**
     * Only an Int argument, the texture id sent when the stream is listened to, is accepted; the
     * sink is cleared for that player alone, and any other argument is just printed.
     */
    override fun onCancel(p0: Any?) {
        val textureId = p0 as? Int
        if (textureId != null) players[textureId]?.eventSink = null else println("missing texture id to cancel events")
    }

    /**
     * Teardown order: stop accepting calls and event listeners, set detached, dispose the players
     * before releasing the texture entries whose surfaces they were given, then shut down the
     * decode pool.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        for (eventChannel in eventChannels.values) {
            eventChannel.setStreamHandler(null)
        }
        eventChannels.clear()
        detached = true
        for (player in players.values) {
            player.dispose()
        }
        players.clear()

        for (entry in textureEntries.values) {
            entry.release()
        }
        textureEntries.clear()

        textureRegistry = null
        pluginBinding = null
        decodeExecutor.shutdown()
    }

    /**
     * The Dart listener passes the texture id as its argument, and the player at that id receives
     * the sink for its progress events, replacing any sink it held before.
     */
    override fun onListen(p0: Any?, p1: EventChannel.EventSink?) {
        val textureId = p0 as? Int

        if (textureId != null) players[textureId]?.eventSink = p1 else println("missing texture id to listen events")
    }


    /**
     * 运行获取缩略图的方法。
     *
     * 此方法会根据视频类型和参数来获取视频的缩略图，并将结果通过 MethodChannel 返回。
     *
     * @param type 视频的类型，例如 "mediaId" 或 "path"
     * @param source 视频的标识符
     * @param format 缩略图的格式
     * @param maxh 缩略图的最大高度
     * @param maxw 缩略图的最大宽度
     * @param timeMs 缩略图生成的时间点，以毫秒为单位
     * @param quality 缩略图的质量
     * @param result 用于返回结果的 MethodChannel.Result 对象，成功时返回缩略图数据，失败时返回错误信息
     */
    private fun runThumbnailTask(
        type: String,
        source: String,
        format: Int,
        maxh: Int,
        maxw: Int,
        timeMs: Int,
        quality: Int,
        result: MethodChannel.Result
    ) {
        // Runs on a decodeExecutor thread, and each reply path goes through postToMainThread so
        // the Result is answered on the main looper; the not-found, success and exception paths
        // each reply exactly once.
        try {
            // For "mediaId" the id is resolved through MediaUtils.resolveMediaUri and its string
            // form is used; every other type passes the source on unchanged, unlike the list
            // variant, which goes through resolveSource.
            val realSource = if (type == "mediaId") {
                // 从系统媒体库中获取视频的完整路径
                val videoPath = MediaUtils.resolveMediaUri(source)?.toString() ?: run {
                    postToMainThread { replyMediaNotFound(result, source) }
                    // This return leaves runThumbnailTask itself, not only the run block, so no
                    // success reply follows the not-found error.
                    return
                }
                videoPath
            } else {
                source
            }
            val stringList =
                MediaUtils.createThumbnail(
                    context,
                    realSource,
                    format,
                    maxh,
                    maxw,
                    timeMs,
                    quality
                )

            // The value from createThumbnail is sent to Dart exactly as returned, with no
            // conversion.
            postToMainThread { replySuccess(result, stringList) }
        } catch (e: Exception) {
            postToMainThread { replyException(result, e) }
        }
    }

    private fun replyMediaNotFound(_result: MethodChannel.Result, source: String) {
        _result.error(
            "generate_thumbnail_failed",
            "cannot find media from id: $source",
            null
        )
    }

    private fun replySuccess(_result: MethodChannel.Result, result: Any?) {
        _result.success(result)
    }

    /**
     * localizedMessage may be null, and then the exception's toString becomes the error message.
     */
    private fun replyException(_result: MethodChannel.Result, e: java.lang.Exception) {
        _result.error(
            "generate_thumbnail_failed",
            e.localizedMessage ?: e.toString(),
            null
        )
    }

    /**
     * A new main-looper Handler is created on each call; because the action is posted, even a call
     * made from the main thread replies on a later loop iteration.
     */
    private fun postToMainThread(action: Runnable) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(action)
    }

    /**
     * Wraps the result once, but getTextureId and clear get the raw Result because they already
     * run on the calling thread. Exceptions thrown by a handler, such as the IllegalStateException
     * for a missing argument, are not caught here and propagate to the thread that ran the call.
     */
    private fun dispatchMethod(call: MethodCall, result: MethodChannel.Result) {
        val safeResult = ResultWrapper(result)
        when (call.method) {
            "initAsset" -> handleInitAsset(call, safeResult)
            "getTextureId" -> handleGetTextureId(call, result)
            "play" -> handlePlay(call, safeResult)
            "pause" -> handlePause(call, safeResult)
            "cancelExport" -> handleCancelExport(call, safeResult)
            "mute" -> handleMute(call, safeResult)
            "setLoop" -> handleSetLoop(call, safeResult)
            "seek" -> handleSeek(call, safeResult)
            "getVideoInfoByPath" -> handleGetVideoInfo(call, safeResult)
            "getThumb" -> handleGetThumb(call, safeResult)
            "getThumbnailsByCodec" -> handleGetThumbnails(call, safeResult)
            "exportWithAbsolutePath", "export" -> handleExport(call, safeResult)
            "needTranscode" -> handleNeedTranscode(call, safeResult)
            "clear" -> handleClear(call, result)
            "isVideoCodecSupported" -> handleIsVideoCodecSupported(call, safeResult)
            else -> safeResult.notImplemented()
        }
    }

    /**
     * 处理生成多张视频帧缩略图的请求。
     *
     * @param call，包含缩略图生成参数。
     * @param _result 结果回调。
     */
    private fun handleGetThumbnails(call: MethodCall, _result: MethodChannel.Result) {
        // Argument reads sit inside the try, so a value of the wrong type becomes a
        // generate_thumbnail_failed error; missing numbers default to 0 and a missing type
        // defaults to "path".
        try {
            val source = call.argument<String>("video")
            val type = call.argument<String>("type") ?: "path"
            val maxh = call.argument<Int>("maxh") ?: 0
            val maxw = call.argument<Int>("maxw") ?: 0
            // Times arrive as any Number, because a Dart int may decode as Integer or Long, and
            // each is widened to Long; for example, [0, 1500] becomes [0L, 1500L].
            val timeMsList =
                call.argument<List<Number>>("timeMsList")?.map { it.toLong() } ?: emptyList()

            val quality = call.argument<Int>("quality") ?: 0

            // A missing or empty source, or an empty timestamp list, answers success with an empty
            // list rather than an error, unlike getThumb, which reports an empty source as an
            // error.
            if (source.isNullOrEmpty() || timeMsList.isEmpty()) {
                postToMainThread { replyEmptyList(_result) }
                return
            }

            // Frame extraction runs on the CPU-sized pool, which frees the single dispatcher
            // thread for other calls; the reply comes later from that pool thread through
            // postToMainThread.
            decodeExecutor.execute {
                runThumbnailListTask(
                    type,
                    source,
                    maxh,
                    maxw,
                    timeMsList,
                    quality,
                    _result
                )
            }
        } catch (e: Exception) {
            postToMainThread { replyFrameException(_result, e) }
        }
    }

    /**
     * 运行获取缩略图列表的方法。
     * @param type 视频来源类型。
     * @param source 视频的 ID 或路径。
     * @param maxh 缩略图最大高度。
     * @param maxw 缩略图最大宽度。
     * @param timeMsList 包含时间戳的列表，用于指定需要截取缩略图的时间点。
     * @param quality 质量，
     * @param _result 结果回调。
     */
    private fun runThumbnailListTask(
        type: String,
        source: String,
        maxh: Int,
        maxw: Int,
        timeMsList: List<Long>,
        quality: Int,
        _result: MethodChannel.Result
    ) {
        // Runs on a decodeExecutor thread, and each outcome is posted to the main looper: resolved
        // frames, a null result, an unresolved media id or an exception.
        try {
            // An unresolvable media id answers success(null) here, whereas the single-thumbnail
            // path answers with a generate_thumbnail_failed error.
            val realSource = if (type == "mediaId") {
                // 从系统媒体库中获取视频的完整路径
                val videoPath = MediaUtils.resolveMediaUri(source)?.toString() ?: run {
                    postToMainThread { replyNullResult(_result) }
                    return
                }
                videoPath
            } else {
                // Types other than "mediaId" go through resolveSource, which handles "asset" and
                // "path"; when it yields null, for example for any other type, the raw source is
                // used instead.
                resolveSource(type, source) ?: source
            }

            val result = MediaUtils.extractVideoFrames(
                context,
                realSource,
                maxh,
                maxw,
                timeMsList,
                quality
            )
            // A null result from extractVideoFrames is also answered with success(null), so Dart
            // receives the same value as for an unresolved media id.
            if (result == null) {
                postToMainThread { replyNullList(_result) }
                return
            }

            postToMainThread { replyList(_result, result) }
        } catch (e: Exception) {
            postToMainThread { replyListException(_result, e) }
        }
    }

    private fun replyNullResult(_result: MethodChannel.Result) = _result.success(null)

    private fun replyNullList(_result: MethodChannel.Result) = _result.success(null)

    private fun replyList(_result: MethodChannel.Result, result: Any?) = _result.success(result)

    private fun replyListException(_result: MethodChannel.Result, e: java.lang.Exception) {
        _result.error(
            "generate_thumbnail_failed",
            e.localizedMessage ?: e.toString(),
            null
        )
    }

    /**
     * Used when there is nothing to extract, so Dart gets an empty list rather than null or an
     * error.
     */
    private fun replyEmptyList(_result: MethodChannel.Result) = _result.success(emptyList<Any>())

    private fun replyFrameException(_result: MethodChannel.Result, e: java.lang.Exception) =
        _result.error("generate_thumbnail_failed", e.localizedMessage ?: e.toString(), null)

    /**
     * Required arguments throw IllegalStateException before the try, so they bypass the error
     * mapping below. Optional values stay null when missing or of another type, and the flags
     * default to removeAudio false, stopPreviewVideo true and forceSdr true.
     */
    private fun handleExport(call: MethodCall, _result: MethodChannel.Result) {
        val dataMap = call.arguments as Map<*, *>
        val textureId = dataMap["textureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val source =
            dataMap["source"] as? String
                ?: throw IllegalStateException("source can't not be null")
        // Start and end times must arrive as Double seconds; an integral value sent from Dart
        // decodes as Integer, fails this cast and throws.
        val startTime =
            dataMap["startTime"] as? Double
                ?: throw IllegalStateException("startTime can't not be null")
        val endTime =
            dataMap["endTime"] as? Double
                ?: throw IllegalStateException("endTime can't not be null")
        val outputPath =
            dataMap["outputPath"] as? String
                ?: throw IllegalStateException("outputPath can't not be null")
        val targetFps = dataMap["targetFps"] as? Double // 视频输出帧率
        val targetBitrate = dataMap["targetBitrate"] as? Int // 视频输出码率
        val decodeTimeoutSec = dataMap["decodeTimeoutSec"] as? Int // 使用 cpu 硬解码的超时时间
        val decodeOpenGLTimeoutSec = dataMap["openGLDecodeTimeoutSec"] as? Int // 使用 openGL 解码的超时时间
        // minFps, maxResolution and minResolution accept any Number, while targetFps is read only
        // as a Double and targetBitrate only as an Int.
        val minFps = (dataMap["minFps"] as? Number)?.toDouble() // 最小帧率
        val maxResolution = (dataMap["maxResolution"] as? Number)?.toInt() // 最大分辨率
        val minResolution = (dataMap["minResolution"] as? Number)?.toInt() // 最小分辨率
        val removeAudio = dataMap["removeAudio"] as? Boolean ?: false // 导出视频时是否移除音轨
        val stopPreviewVideo =
            dataMap["stopPreviewVideo"] as? Boolean ?: true // 导出视频时是否停止预览
        val forceSdr = dataMap["forceSdr"] as? Boolean ?: true

        try {
            val output = File(outputPath)
            // Creates the output's parent directories; a bare file name has no parentFile, so !!
            // throws and the Throwable branch reports it.
            output.parentFile!!.mkdirs()

            val player = players[textureId]

            // Seconds are scaled to microseconds, so startTime 1.5 becomes 1500000.0; frame rates
            // are truncated to Int, so a targetFps of 29.97 becomes 29.
            player?.exportVideo(
                appContext = context,
                source = source,
                outputPath = outputPath,
                startTime = startTime * 1000000,
                endTime = endTime * 1000000,
                targetFps = targetFps?.toInt(),
                minFps = minFps?.toInt(),
                targetBitrate = targetBitrate,
                maxResolution = maxResolution,
                minResolution = minResolution,
                decodeTimeoutSec = decodeTimeoutSec,
                decodeOpenGLTimeoutSec = decodeOpenGLTimeoutSec,
                removeAudio = removeAudio,
                stopPreviewVideo = stopPreviewVideo,
                forceSdr = forceSdr
            )

            // Replies true once exportVideo has returned on the dispatcher thread.
            _result.success(true)
        } catch (e: RenderErrorCodeException) {
            // The codec error code is sent both as a signed Int and as unsigned hex; toUInt
            // reinterprets the bits, so errorCode -1 gives "0xffffffff".
            Logger.report(
                "PfVideoPlayerPlugin",
                "export failed: decoder resource exhausted",
                e
            )
            _result.error(
                "export_video_decoder_resource_exhausted",
                e.message,
                mapOf(
                    "reason" to "export_video_decoder_resource_exhausted",
                    "codecErrorCode" to e.errorCode,
                    "codecErrorHex" to "0x${e.errorCode.toUInt().toString(16)}",
                    "suggestion" to
                        "The device may not support playback preview and export at the same time."
                )
            )
        } catch (e: SurfaceException) {
            // A SurfaceException maps to the fixed code export_video_init_failed, with the same
            // value repeated under "reason".
            Logger.report("PfVideoPlayerPlugin", "export init failed", e)
            _result.error(
                "export_video_init_failed",
                e.message,
                mapOf("reason" to "export_video_init_failed")
            )
        } catch (e: Throwable) {
            // Any other failure, Errors included, uses the exception's class name as the error
            // code; canonicalName is null for local and anonymous classes, and then the binary
            // name is used.
            Logger.report("PfVideoPlayerPlugin", "export failed", e)
            _result.error(
                e.javaClass.canonicalName ?: e.javaClass.name,
                e.localizedMessage,
                null
            )
        }
    }

    /**
     * Maps a source type to a usable path: "asset" looks up the subpath in the Flutter asset
     * bundle and passes the key to MediaUtils.copyFlutterAssetToCache, "path" keeps content: URIs
     * as they are and sends other paths through MediaUtils.getFilePath, and any other type yields
     * null.
     */
    private fun resolveSource(type: String, source: String): String? {
        val fullPath = if (type == "asset") {
            // Once engine detach has cleared pluginBinding, asset sources resolve to null instead
            // of failing.
            val binding = pluginBinding ?: return null
            val key =
                binding.flutterAssets.getAssetFilePathBySubpath(source)
            MediaUtils.copyFlutterAssetToCache(context, key!!)
        } else if (type == "path") {
            if (source.startsWith("content:")) {
                source
            } else {
                MediaUtils.getFilePath(source)
            }
        } else {
            null
        }
        return fullPath
    }

    /**
     * Stops the player but keeps it and its texture registered, so the same id still works for a
     * later initAsset; an unknown id still answers true.
     */
    private fun handleClear(call: MethodCall, _result: MethodChannel.Result) {
        val textureId = call.arguments as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        players[textureId]?.stop()

        _result.success(true)
    }

    /**
     * Answers true when any of six checks holds: HDR (probed only when forceSdr is true), not MP4
     * according to the caller's isMp4 flag, frame rate above targetFps or below minFps, longer
     * side above maxResolution, or shorter side below minResolution. A non-Map argument or a
     * missing videoPath answers a "fail" error instead.
     */
    private fun handleNeedTranscode(call: MethodCall, _result: MethodChannel.Result) {
        (call.arguments as? Map<*, *>)?.let { payload ->
            val videoPath = payload["videoPath"] as? String
            if (videoPath == null) {
                replyNeedTranscodeError(_result, "payload.videoPath can't be null.")
                return
            }
            val targetFps = (payload["targetFps"] as? Number)?.toDouble()

            val videoInfo = MediaUtils.getVideoInfo(
                AppContextHolder.getContext(),
                videoPath,
                false,
                pluginBinding
            )
            // A width or height missing from the info map becomes 0, which turns off both
            // resolution checks.
            val width = (videoInfo["width"] as? Number)?.toInt() ?: 0
            val height = (videoInfo["height"] as? Number)?.toInt() ?: 0
            val maxResolutionSize = maxOf(width, height)
            val minResolutionSize = minOf(width, height)

            val minFps = (payload["minFps"] as? Number)?.toDouble()
            val maxResolution = (payload["maxResolution"] as? Number)?.toInt()
            val minResolution = (payload["minResolution"] as? Number)?.toInt()
            // For 1920x1080 with maxResolution 1280, the longer side gives 1920 > 1280 and
            // transcoding is needed; a minResolution of 720 compares against the shorter side,
            // 1080, and passes.
            val isExceedsMaxResolution =
                maxResolution != null && width != 0 && height != 0 && maxResolutionSize > maxResolution
            val isBelowMinResolution =
                minResolution != null && width != 0 && height != 0 && minResolutionSize < minResolution
            // An unknown frame rate (null) turns off both frame-rate checks; for example,
            // actualFps 60.0 with targetFps 30.0 sets isExceedsFrameRate.
            val actualFps = MediaUtils.getVideoFrameRate(context, videoPath)
            val isExceedsFrameRate = targetFps != null &&
                actualFps != null &&
                actualFps > targetFps
            val isBelowMinFrameRate = minFps != null &&
                actualFps != null &&
                actualFps < minFps

            val forceSdr = payload["forceSdr"] as? Boolean ?: true
            // forceSdr defaults to true, so HDR is probed unless the caller opts out; with
            // forceSdr false, an HDR source alone does not require transcoding.
            val isHDR = if (forceSdr) {
                val videoFormat =
                    MediaUtils.getVideoFormat(context, null, videoPath)
                MediaUtils.isHdrFormat(videoFormat)
            } else {
                false
            }
            // isMp4 defaults to false, so a caller that omits it always gets true back.
            val isMP4 = payload["isMp4"] as? Boolean ?: false
            val needTranscode = isHDR || !isMP4 || isExceedsFrameRate || isBelowMinFrameRate || isExceedsMaxResolution || isBelowMinResolution
            Logger.debug(
                "PfVideoPlayerPlugin",
                "needTranscode=$needTranscode, isHDR=$isHDR, isMP4=$isMP4, exceedFps=$isExceedsFrameRate, belowMinFps=$isBelowMinFrameRate, exceedResolution=$isExceedsMaxResolution, belowMinResolution=$isBelowMinResolution"
            )
            _result.success(needTranscode)
            return
        }
        replyNeedTranscodeError(_result, "arguments must be a Map payload.")
    }

    private fun replyNeedTranscodeError(_result: MethodChannel.Result, message: String) {
        _result.error("fail", "[needTranscode] $message", null)
    }

    /**
     * Uses the same argument defaults as the list variant but reads a single Int timeMs, and here
     * an empty source is reported as an error; decoding is handed to decodeExecutor, which replies
     * later.
     */
    private fun handleGetThumb(call: MethodCall, _result: MethodChannel.Result) {
        try {
            val source = call.argument<String>("video")
            val type = call.argument<String>("type") ?: "path"
            val format = call.argument<Int>("format") ?: 0
            val maxh = call.argument<Int>("maxh") ?: 0
            val maxw = call.argument<Int>("maxw") ?: 0
            val timeMs = call.argument<Int>("timeMs") ?: 0
            val quality = call.argument<Int>("quality") ?: 0

            if (source.isNullOrEmpty()) {
                postToMainThread { replyEmptyVideo(_result) }
                return
            }

            decodeExecutor.execute {
                runThumbnailTask(
                    type,
                    source,
                    format,
                    maxh,
                    maxw,
                    timeMs,
                    quality,
                    _result
                )
            }
        } catch (e: Exception) {
            postToMainThread { replyThumbnailException(_result, e) }
        }
    }

    /**
     * Runs on the dispatcher thread and replies with the info map directly; path and detail are
     * passed on unchanged even when they are null.
     */
    private fun handleGetVideoInfo(call: MethodCall, _result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        val containAllFrameMetaData = call.argument<Boolean>("detail")
        val map = MediaUtils.getVideoInfo(
            context,
            path,
            containAllFrameMetaData
        )
        _result.success(map)
    }

    private fun handleSetLoop(call: MethodCall, _result: MethodChannel.Result) {
        _result.success(true)
    }
    /**
     * The flag is inverted because the player call enables audio, so isMuted true turns audio off;
     * an unknown texture id still answers true.
     */
    private fun handleMute(call: MethodCall, _result: MethodChannel.Result) {
        val map = call.arguments as Map<*, *>
        val textureId = map["textureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val isMuted = map["isMuted"] as? Boolean
            ?: throw IllegalStateException("isMuted can't be null")
        val player = players[textureId]
        player?.setAudioEnabled(!isMuted)
        _result.success(true)
    }

    /**
     * Milliseconds become microseconds, so 2500 ms becomes 2500000; answering is left to seekTo,
     * which receives the wrapped Result.
     */
    private fun handleSeek(call: MethodCall, _result: MethodChannel.Result) {
        val dataMap = call.arguments as Map<*, *>
        val textureId = dataMap["textureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val location = dataMap["milliseconds"] as? Number
            ?: throw IllegalStateException("milliseconds can't not be null")
        val player = players[textureId]

        player?.seekTo(location.toLong() * 1000, _result)
    }

    /**
     * Takes the bare texture id as its argument rather than a map, as play, clear and cancelExport
     * do.
     */
    private fun handlePause(call: MethodCall, _result: MethodChannel.Result) {
        val textureId = call.arguments as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        players[textureId]?.pause()

        _result.success(true)
    }

    /**
     * Like pause, it answers true whether or not a player exists for the id.
     */
    private fun handleCancelExport(call: MethodCall, _result: MethodChannel.Result) {
        val textureId = call.arguments as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        players[textureId]?.cancelExport()

        _result.success(true)
    }

    /**
     * The path passed on is built as relativePath/title, so "Movies" and "a.mp4" give
     * "Movies/a.mp4"; a missing part is interpolated as the text "null".
     */
    private fun handleIsVideoCodecSupported(call: MethodCall, _result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        val title = call.argument<String>("title")
        val relativePath = call.argument<String>("relativePath")
        _result.success(
            MediaUtils.isVideoSupported(
                context,
                id,
                "$relativePath/$title"
            )
        )
    }

    /**
     * Answers true whether or not a player is registered for the id.
     */
    private fun handlePlay(call: MethodCall, _result: MethodChannel.Result) {
        val textureId = call.arguments as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        players[textureId]?.play()

        _result.success(true)
    }
    /**
     * 处理获取 Texture ID 的请求。
     *
     * @param call 包含获取 Texture ID 的参数
     * @param _result 方法返回结果
     */
    private fun handleGetTextureId(call: MethodCall, _result: MethodChannel.Result) {
        // A textureId of -1 asks for a new main texture; any other value is echoed back without
        // checking that it exists. A new entry gets its own EventChannel named with its id, so id
        // 3 uses "pf_flutter_video_player_progress3", plus a VideoPlayer.
        val dataMap = call.arguments as Map<*, *>
        val textureEntryId = dataMap["textureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureEntryId = dataMap["compareTextureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val videoNum = dataMap["videoNum"] as? Int
            ?: throw IllegalStateException("videoNum can't not be null")
        val resultMap = mutableMapOf<String, Any>()

        if (textureEntryId == -1) {
            val textureEntry = textureRegistry?.createSurfaceTexture()
            if (textureEntry != null) {
                val id = textureEntry.id().toInt()
                textureEntries[id] = textureEntry
                resultMap["textureId"] = id
                val eventChannel =
                    EventChannel(
                        messenger!!,
                        "pf_flutter_video_player_progress${textureEntry.id()}"
                    )
                eventChannel.setStreamHandler(this)
                eventChannels[id] = eventChannel

                // An existing player under the same id is kept rather than replaced.
                if (players[id] == null) {
                    players[id] = VideoPlayer()
                }
            } else {
                _result.error(
                    "fail",
                    "video preview init failed.",
                    null
                )
                return
            }
        } else {
            resultMap["textureId"] = textureEntryId
        }

        // A second texture is created only when no compare id was given and more than one video
        // will be previewed; it gets no player or event channel, and initAsset later hands its
        // surface to the main texture's player.
        if (compareTextureEntryId == -1 && videoNum > 1) { // 需要预览两个视频
            val textureEntry = textureRegistry?.createSurfaceTexture()
            if (textureEntry != null) {
                val id = textureEntry.id().toInt()
                textureEntries[id] = textureEntry
                resultMap["compareTextureId"] = id
            } else {
                _result.error(
                    "fail",
                    "video preview init failed.",
                    null
                )
                return
            }
        }
        _result.success(resultMap)
    }

    /**
     * 处理初始化视频资源的请求。
     *
     * @param call 包含初始化视频资源的参数
     * @param _result 方法返回结果
     */
    private fun handleInitAsset(call: MethodCall, _result: MethodChannel.Result) {
        // All four arguments are required, and the player must already have been created by
        // getTextureId; when it is missing because engine detach emptied the map, the call answers
        // "fail" instead of throwing.
        val dataMap = call.arguments as Map<*, *>
        val textureId = dataMap["textureId"] as? Int
            ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureId = dataMap["compareTextureId"] as? Int
            ?: throw IllegalStateException("compareTextureId can't not be null")
        val sourceTypeList = dataMap["sourceType"] as? List<*>
            ?: throw IllegalStateException("sourceType can't not be null")
        val sourceList = dataMap["source"] as? List<*>
            ?: throw IllegalStateException("source can't not be null")

        val player = players[textureId]
        if (player == null && detached) {
            _result.error("fail", "engine already detached", null)
            return
        }
        if (player == null) {
            throw IllegalStateException("player is null for $textureId")
        }

        val setSpeed = dataMap["speed"] is Double

        val realSourceList: MutableList<String> = mutableListOf()

        // Lists are read by index, so a second source needs a matching second type entry; only the
        // first source must resolve, and a second source that resolves to null leaves the player
        // prepared with the first alone.
        val fullSource = resolveSource(sourceTypeList[0].toString(), sourceList[0].toString())
        val compareFullSource = if (sourceList.size > 1) {
            resolveSource(sourceTypeList[1].toString(), sourceList[1].toString())
        } else {
            null
        }

        if (fullSource == null) {
            Logger.warn(
                "PfVideoPlayerPlugin",
                "initAsset: video source could not be resolved, sourceType: $sourceTypeList"
            )
            _result.error("fail", "Video source could not be resolved.", null)
            return
        } else {
            realSourceList.add(fullSource)
        }

        compareFullSource?.let {
            realSourceList.add(it)
        }

        try {
            // compareTextureId -1 means no comparison surface; any other id must be present in
            // textureEntries, otherwise !! throws and the generic Exception branch reports it.
            val compareSurfaceTexture = if (compareTextureId == -1) {
                null
            } else {
                textureEntries[compareTextureId]!!.surfaceTexture()
            }
            player.prepare(
                context,
                realSourceList,
                textureEntries[textureId]!!.surfaceTexture(),
                compareSurfaceTexture
            )
            Logger.debug("PfVideoPlayerPlugin", "info: ${player.getVideoInfo()}")

            while (true) {
                if (player?.isReady == true) {
                    break
                }
            }

            _result.success(player.getVideoInfo())
        } catch (e: ErrorCodeException) {
            // An ErrorCodeException thrown during setup maps to video_decoder_resource_exhausted,
            // with the code sent as a signed Int and as unsigned hex, in the same way as the
            // export mapping.
            Logger.report(
                "PfVideoPlayerPlugin",
                "Failed to set up player: decoder resource exhausted",
                e
            )
            _result.error(
                "video_decoder_resource_exhausted",
                e.message,
                mapOf(
                    "reason" to "video_decoder_resource_exhausted",
                    "codecErrorCode" to e.code,
                    "codecErrorHex" to "0x${e.code.toUInt().toString(16)}",
                    "suggestion" to
                        "The device may not support playback preview and export at the same time."
                )
            )
        } catch (e: DecoderException) {
            // A DecoderException maps to the fixed code video_decoder_init_failed, with the same
            // value under "reason".
            Logger.report("PfVideoPlayerPlugin", "Failed to set up player: decoder init failed", e)
            _result.error(
                "video_decoder_init_failed",
                e.message,
                mapOf("reason" to "video_decoder_init_failed")
            )
        } catch (e: Exception) {
            // Any other exception is logged and returned with its class name as the error code, as
            // in the export fallback.
            Logger.error("PfVideoPlayerPlugin", "Failed to set up player: ${e.message}", e)
            _result.error(e.javaClass.canonicalName ?: e.javaClass.name, e.localizedMessage, null)
        }
    }

    private fun replyEmptyVideo(_result: MethodChannel.Result) =
        _result.error("generate_thumbnail_failed", "video is null or empty", null)

    private fun replyThumbnailException(_result: MethodChannel.Result, e: java.lang.Exception) =
        _result.error("generate_thumbnail_failed", e.localizedMessage ?: e.toString(), null)

    /**
     * Observes the host lifecycle through HiddenLifecycleReference: on pause each playing player
     * is paused and remembered, and on resume only those remembered players are restarted, so a
     * video that was already paused stays paused. The remembered map belongs to this closure, one
     * per activity attachment.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val playingPlayers = mutableMapOf<Int, VideoPlayer>()
        (binding.lifecycle as HiddenLifecycleReference).lifecycle
            .addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        playingPlayers.forEach {
                            if (!it.value.isPlaying) {
                                it.value.play()
                            }
                        }
                        // Cleared so that a later resume does not restart players that were paused
                        // in the meantime.
                        playingPlayers.clear()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        // Only players playing at the moment of the pause are recorded, keyed by
                        // texture id, so a duplicate pause overwrites the same entries rather than
                        // adding more.
                        players.forEach {
                            if (it.value.isPlaying) {
                                playingPlayers[it.key] = it.value
                                it.value.pause()
                            }
                        }
                    }
                    else -> {}
                }
            })
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
