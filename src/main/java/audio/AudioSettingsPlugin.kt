/*
 * Serves a Flutter method channel with audio queries: the RMS level of a file range, whether a
 * source has an audio track, a track's duration, waveform samples, and joining timed segments into
 * one file. RMS, duration and joining run on one daemon worker thread. They post their reply back
 * through the main-looper handler, which drops it if the plugin detached in the meantime.
 * Attaching recreates the worker if an earlier detach shut it down. Detaching shuts it down, so
 * later submissions are rejected and answered with null or an error. Track checks run directly on
 * the calling thread.
 */
package audio

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.context.AppContextHolder
import app.layer2.FaceRecognizeHost
import app.log.Logger
import app.media2.FlutterAssetCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import media.MediaMetadataRetrieverUtil

class AudioSettingsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var messenger: BinaryMessenger? = null
    private var textureRegistry: TextureRegistry? = null
    private var context: Context? = null
    private var methodChannel: MethodChannel? = null
    private val eventChannels = mutableMapOf<String, EventChannel>()
    /**
     * Worker results are posted here so each reply to Flutter is made from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read before every posted reply; once detach sets it false, pending background results are
     * discarded without answering.
     */
    @Volatile
    private var attached = false
    /**
     * Consulted only by hasOriginalAudio, and only when the call carries no source argument.
     */
    private var pluginProvider: FaceRecognizeHost? = null
    /**
     * Kept so paths starting with "assets/" can be resolved to Flutter asset file paths.
     */
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * A single thread, so RMS, duration and concatenation requests run one at a time in submission
     * order; it is a var because attaching replaces a shut-down instance.
     */
    private var executor: ExecutorService = createExecutor()

    /**
     * The daemon flag keeps this worker from holding the process open, and the name identifies it
     * in thread dumps.
     */
    private fun createExecutor(): ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "AudioSettingsPlugin").apply { isDaemon = true }
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // A previous detach leaves the executor shut down, and without a new one every later
        // submission would be rejected.
        if (executor.isShutdown) {
            executor = createExecutor()
        }
        attached = true
        context = binding.applicationContext
        messenger = binding.binaryMessenger
        messenger?.let {
            methodChannel = MethodChannel(it, "plugins.ycvbeauty/audio_settings")
        }
        methodChannel?.setMethodCallHandler(this)
        textureRegistry = binding.textureRegistry
        pluginBinding = binding
    }

    /**
     * The flag is cleared first so replies already queued on the main handler are dropped.
     * shutdownNow interrupts a running task, which readDurationUs checks between samples.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attached = false
        executor.shutdownNow()
        context = null
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannels.forEach { (_, eventChannel) ->
            eventChannel.setStreamHandler(null)
        }
        eventChannels.clear()
        textureRegistry = null
        pluginBinding = null
    }

    /**
     * Each branch answers the result itself; unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug("AudioSettingsPlugin", call.method)
        when (call.method) {
            "getAudioRms" -> handleAudioRms(call, result)
            "hasOriginalAudio" -> handleHasOriginalAudio(call, result)
            "getMusicDurationUs" -> handleMusicDuration(call, result)
            "concatenateAudioSegmentsToFile" -> handleConcatenate(call, result)
            "isMusicValid" -> handleIsMusicValid(call, result)
            "setTrackAudio" -> handleSetTrackAudio(call, result)
            "getMusicWaveform" -> handleWaveform(call, result)
            else -> result.notImplemented()
        }
    }

    /// 处理设置轨道音频的方法
    ///
    /// 此方法读取轨道索引、音量和静音参数，但不做任何设置，始终返回 false
    /// 该方法是音频设置插件的一部分，负责其中的方法调用处理
    private fun handleSetTrackAudio(call: MethodCall, result: MethodChannel.Result) {
        // 获取轨道索引，如果为空则抛出异常
        val trackIndex = (call.argument<Number>("trackIndex") ?: error("trackIndex can not be null")).toInt()
        // 获取音量，如果为空则抛出异常
        val volume = (call.argument<Number>("volume") ?: error("volume can not be null")).toFloat()
        // 获取静音状态，可为空
        val mute = (call.argument<Boolean?>("mute"))
        // Reached only when trackIndex and volume are both present, because a missing one throws
        // from error() out of onMethodCall before any reply is sent.
        result.success(false)
    }


    fun setPlugin(plugin: FaceRecognizeHost) {
        pluginProvider = plugin
    }

    /**
     * After this, hasOriginalAudio calls without an argument reply false.
     */
    fun clearPlugin() {
        pluginProvider = null
    }

    /**
     * 处理音频拼接请求
     */
    private fun handleConcatenate(call: MethodCall, result: MethodChannel.Result) {

        // 从参数 Map 中提取参数
        val paramsMap = call.arguments as? Map<*, *> ?: kotlin.run {
            // Non-map arguments are answered with null rather than an error, like every other
            // invalid input of this call.
            result.success(null)
            return
        }

        val outputPath = paramsMap["outputPath"] as? String?
        val segmentsList = paramsMap["segments"] as? List<*>
        // The flag defaults to false when it is absent or is not a Boolean.
        val forceTranscode = paramsMap["forceTranscode"] as? Boolean ?: false

        // 验证必要参数
        if (outputPath == null || outputPath.isBlank() || segmentsList.isNullOrEmpty()) {
            // A blank path, or a missing or empty segment list, means there is nothing to join.
            result.success(null)
            return
        }

        // Malformed entries are dropped silently. For example, a list whose only segment has
        // duration 0 becomes empty and is answered with null below.
        val segments = segmentsList.mapNotNull(::parseSegment)

        if (segments.isEmpty()) {
            result.success(null)
            return
        }

        try {
            // The reply is sent later from runConcatenation through the main handler, not from
            // this method.
            executor.execute {
                runConcatenation(segments, outputPath, forceTranscode, result)
            }
        } catch (e: Throwable) {
            // A submission to the shut-down executor after detach lands here and is answered with
            // null.
            Logger.info("AudioSettingsPlugin", "concatenateAudioSegmentsToFile rejected because plugin is detached")
            result.success(null)
        }
    }

    /**
     * 计算指定音频片段的 RMS 值
     */
    private fun handleAudioRms(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        if (filePath == null || filePath.isBlank()) {
            result.success(null)
            return
        }
        // startTime defaults to 0 seconds, while a missing duration stays null and is passed on as
        // null.
        val startTimeSeconds = call.argument<Number>("startTime")?.toDouble() ?: 0.0
        val durationSeconds = call.argument<Number>("duration")?.toDouble()
        // Any exception in the calculation is logged by runRmsTask, and the caller receives null.
        postRmsTask(result) {
            // After detach the stored context is null, so the process-wide application context is
            // used instead.
            val ctx = context ?: AppContextHolder.getApplicationContext()
            AudioSegmentConcatenator.calculateAudioRms(
                ctx,
                filePath,
                AudioSegmentConcatenator.secondsToMicros(startTimeSeconds),
                durationSeconds?.let(AudioSegmentConcatenator::secondsToMicros)
            )
        }

    }

    /**
     * Wraps submission so a rejection after detach is still answered with null instead of leaving
     * the caller waiting.
     */
    private fun postRmsTask(result: MethodChannel.Result, task: () -> Any?) {
        try {
            executor.execute {
                // The plugin is passed explicitly because the companion helpers have no implicit
                // receiver.
                runRmsTask(task, this, result)
            }
        } catch (e: RejectedExecutionException) {
            Logger.info("AudioSettingsPlugin", "getAudioRms rejected because plugin is detached")
            result.success(null)
        }
    }

    private fun handleMusicDuration(call: MethodCall, result: MethodChannel.Result) {
        // This call takes the path as the bare argument, not as a map entry; anything that is not
        // a String is answered with an error.
        val path = call.arguments as? String ?: run {
            result.error("AudioSettingsPlugin", "path is null while getting the music duration", "getMusicDurationUs failed")
            return
        }
        try {
            // On success the reply carries microseconds, or 0 when no audio track exists.
            executor.execute {
                runMusicDuration(this, path, result)
            }
        } catch (e: RejectedExecutionException) {
            result.error("AudioSettingsPlugin", "Plugin is detached", "getMusicDurationUs failed")
        }
    }

    /**
     * Method channel 处理波形数据请求。
     * 通过指定文件路径和采样点数，返回波形数据列表。
     */
    private fun handleWaveform(call: MethodCall, result: MethodChannel.Result) {
        // This runs before the try, so a missing filePath throws out of onMethodCall instead of
        // becoming an error reply.
        var filePath = call.argument<String>("filePath") ?: error("filePath can not be null")
        // Missing or non-positive counts fall back to 500; for example 0 or -3 give 500, and 120.7
        // gives 120.
        val samplePointCount = call.argument<Number>("sampleCount")?.toInt()?.takeIf { it > 0 } ?: 500

        try {
            // The context is null only after detach, and then the caller gets the "Context is
            // null" error.
            context?.let { ctx ->
                if (filePath.startsWith("assets/")) {
                    // A Flutter asset subpath is mapped to its packaged path and copied into a
                    // cache file, so the task reads a real file path.
                    filePath = pluginBinding?.flutterAssets?.getAssetFilePathBySubpath(filePath) ?: filePath
                    filePath = FlutterAssetCache.copyToCache(ctx, filePath)
                }
                // 创建并启动 WaveformTask 任务，直接处理波形数据。
                WaveformTask(filePath, samplePointCount, result, { sampleData ->
                    result.success(WaveformMapper.toWaveform(sampleData))
                }, ctx).start()
            } ?: result.error("AudioSettingsPlugin", "Context is null", "getMusicWaveform failed")
        } catch (e: Exception) {
            // This catches only exceptions thrown on this thread while resolving the path or
            // starting the task.
            result.error("AudioSettingsPlugin", e.message ?: "An error occurred while processing the audio file", "getMusicWaveform failed")
        }
    }


    /**
     * Runs synchronously on the platform thread, since hasAudioTrack is called directly.
     */
    private fun handleHasOriginalAudio(call: MethodCall, result: MethodChannel.Result) {
        // 优先使用调用参数，否则使用当前片段的视频源
        val videoSource = call.arguments<String?>()
                ?: pluginProvider?.getCurrentClip(null)?.videoClip?.source

        // 视频源为空时直接返回 false
        if (videoSource == null) {
            result.success(false)
            return
        }

        try {
            val hasOriginAudio = hasAudioTrack(videoSource)
            result.success(hasOriginAudio)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * 检查签发的音频文件是否包含音频轨道。
     * @param audioPath 音频文件路径
     * @return 是否包含音频轨道
     */
    private fun hasAudioTrack(audioPath: String): Boolean {
        // The parameter is shadowed so a numeric id can be replaced by the resolved media path.
        var audioPath = audioPath
        // A purely numeric string is treated as a media item id. An unresolved item, a missing
        // path or an empty path all yield false.
        if (MediaMetadataRetrieverUtil.isNumeric(audioPath)) {
            val mediaItem = MediaMetadataRetrieverUtil.resolveMediaItem(audioPath)

                ?: return false
            audioPath = mediaItem.path

                ?: return false

            if (audioPath.isEmpty()) return false
        }

        // Released in the finally block on every branch, including early returns and failures.
        val mediaExtractor = MediaExtractor()
        try {
            if (audioPath.startsWith("assets://")) {
                val assetPath = audioPath.replace("assets://", "")
                val afd = AppContextHolder.getApplicationContext().assets.openFd(assetPath)
                afd.use { mediaExtractor.setDataSource(it) }

            } else if (audioPath.startsWith("/")) {
                mediaExtractor.setDataSource(audioPath)
            } else if (audioPath.startsWith("assets/")) {
                val resolvedPath = pluginBinding?.flutterAssets?.getAssetFilePathBySubpath(audioPath)
                    ?: "flutter_assets/$audioPath"
                val tempPath = FlutterAssetCache.copyToCache(AppContextHolder.getApplicationContext(), resolvedPath)
                mediaExtractor.setDataSource(tempPath)
            } else {
                // Other strings are parsed as URIs. Without a context no source is set, and the
                // method still ends in false.
                context?.let { mediaExtractor.setDataSource(it, Uri.parse(audioPath), null) }
            }

            // The first track whose MIME type starts with "audio/" decides the answer. For
            // example, a file with "video/avc" and "audio/mp4a-latm" tracks gives true.
            for (i in 0 until mediaExtractor.trackCount) {
                val mediaFormat = mediaExtractor.getTrackFormat(i)
                val mime = mediaFormat.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("audio/") == true) {
                    return true
                }
            }
            return false
        } catch (e: Throwable) {
            Logger.warning("AudioSettingsPlugin", "Check file type error: $audioPath", e)
            return false
        } finally {
            mediaExtractor.release()
        }
    }

    /**
     * 验证音乐文件路径是否有效。
     * 
     * @param call 方法调用，包含要检查的文件路径
     * @param result 用于返回验证结果
     */
    private fun handleIsMusicValid(call: MethodCall, result: MethodChannel.Result) {
        // 获取文件路径参数
        val filePath = call.arguments as? String

        // 检查文件路径是否有效（非空）
        if (filePath == null) {
            // A null or non-String argument is answered with an error; otherwise the track check
            // runs synchronously.
            result.error("AudioSettingsPlugin", "isMusicValid: filePath is null", null)
        } else {
            result.success(hasAudioTrack(filePath))
        }
    }

    /**
     * Returns null, dropping the entry, for a non-map value, a missing or wrongly typed field, a
     * blank path, or a duration of zero or less; start time itself is not range-checked.
     */
    private fun parseSegment(value: Any?): AudioConcatSegment? {
        val map = value as? Map<*, *> ?: return null
        val filePath = map["filePath"] as? String ?: return null
        val startTime = map["startTime"] as? Number ?: return null
        val duration = map["duration"] as? Number ?: return null
        if (filePath.isBlank() || duration.toDouble() <= 0.0) return null
        return AudioConcatSegment(
            filePath = filePath,
            startTimeUs = AudioSegmentConcatenator.secondsToMicros(startTime.toDouble()),
            durationUs = AudioSegmentConcatenator.secondsToMicros(duration.toDouble())
        )
    }

    /**
     * Runs on the worker thread. Only the first audio track is measured, and setDataSource
     * failures propagate to runCatching in runMusicDuration.
     */
    private fun readDurationUs(path: String): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    // A positive container-declared duration is trusted directly, avoiding a full
                    // sample scan.
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        val duration = format.getLong(MediaFormat.KEY_DURATION)
                        if (duration > 0L) return duration
                    }
                    // Otherwise the track is selected and every sample timestamp is walked to
                    // measure the span.
                    extractor.selectTrack(i)
                    return MediaTimeUtils.computeTimelineSpanUs {
                        // Lets shutdownNow on detach abort a long scan; the exception becomes a
                        // failed outcome whose reply is then dropped.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        val sampleTime = extractor.sampleTime
                        // A sample time of -1 means no samples remain, and null ends the span
                        // computation.
                        if (sampleTime == -1L) null
                        else {
                            extractor.advance()
                            sampleTime
                        }
                    }
                }
            }
        } finally {
            extractor.release()
        }
        // Reached when no track has an audio MIME type.
        return 0L
    }

    /**
     * Any failure is logged and turned into a null path, so the caller always receives exactly one
     * reply unless the plugin has detached.
     */
    private fun runConcatenation(segments: List<AudioConcatSegment>, outputPath: String, forceTranscode: Boolean, result: MethodChannel.Result) {
        var resultPath: String?
        try {
            val ctx = context ?: AppContextHolder.getApplicationContext()
            resultPath = AudioSegmentConcatenator.concatenate(ctx, segments, outputPath, forceTranscode)
        } catch (e: Throwable) {
            Logger.error("AudioSettingsPlugin", "concatenateAudioSegmentsToFile failed", e)
            resultPath = null
        }
        mainHandler.post {
            deliverConcatResult(result, resultPath)
        }
    }

    /**
     * After detach the caller is never answered, because the engine side is gone.
     */
    private fun deliverConcatResult(result: MethodChannel.Result, outputPath: String?) {
        if (!attached) return
        result.success(outputPath)
    }

    private companion object {
        /**
         * A throwing task leaves rms null, so the caller receives null rather than an error.
         */
        private fun runRmsTask(task: () -> Any?, plugin: AudioSettingsPlugin, result: MethodChannel.Result) {
            var rms: Any? = null
            try {
                rms = task()
            } catch (e: Throwable) {
                Logger.error("AudioSettingsPlugin", "getAudioRms failed", e)
            }
            plugin.mainHandler.post {
                deliverRmsResult(plugin, result, rms)
            }
        }

        private fun deliverRmsResult(plugin: AudioSettingsPlugin, result: MethodChannel.Result, rms: Any?) {
            if (!plugin.attached) return
            result.success(rms)
        }

        private fun runMusicDuration(plugin: AudioSettingsPlugin, path: String, result: MethodChannel.Result) {
            val outcome = runCatching { plugin.readDurationUs(path) }
            plugin.mainHandler.post {
                deliverDurationResult(plugin, outcome, result)
            }
        }

        /**
         * Failures become an error carrying the exception message; otherwise the measured
         * microseconds are returned.
         */
        private fun deliverDurationResult(plugin: AudioSettingsPlugin, outcome: Result<Long>, result: MethodChannel.Result) {
            if (!plugin.attached) return
            outcome.exceptionOrNull()?.let {
                result.error("AudioSettingsPlugin", it.message, "getMusicDurationUs failed")
            } ?: result.success(outcome.getOrThrow())
        }

    }
}
