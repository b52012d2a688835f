/*
 * Plays one or two videos in sync for a Flutter plugin, drawing each into its own SurfaceTexture,
 * with optional audio taken from the first path, and also runs exports through a VideoExporter.
 * The call order is prepare, then play, pause or seekTo, and finally stop or dispose. prepare
 * builds the decoders and preloads frames. play starts background coroutines for extraction, video
 * decoding and audio decoding, and all of them read the shared position and atomic flags. Seek
 * requests go through a conflated channel that one seek coroutine drains at a time. Progress,
 * end-of-playback events and seek replies are always posted to the main looper.
 */
package app.audio2

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.log.Logger
import app.render2.ExportException
import app.render2.VideoExporter
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import video.player.VideoPlayerPlugin

/**
 * Fields such as position, durationUs and the decoder references are plain vars that
 * Dispatchers.Default coroutines write while the caller's thread reads them; only the flag fields
 * are atomic or volatile.
 */
class VideoPlayer {
    val tag = "PfVideoPlayer"
    private var exporter: VideoExporter? = null
    private var primaryPlayer: VideoDecoder? = null
    private var secondaryPlayer: VideoDecoder? = null
    private var audioPlayer: AudioDecoder? = null
    private var audioPosition: Long = 0 // 音频播放位置 微妙
    private var position: Long = 0 // 视频播放位置 微妙

    /**
     * This is set only in the finally block of waitUntilReady, so it turns true even when
     * preloading throws, and nothing shown sets it back to false.
     */
    private var ready = false

    val isReady: Boolean get() = ready
    /**
     * This reflects only the paused flag, so after stop() it reads false because stop calls pause
     * first.
     */
    val isPlaying: Boolean get() = !paused.get()

    var eventSink: EventChannel.EventSink? = null
    private var durationUs: Long = 0 // 微妙
    @Volatile
    private var disposed = false
    private var trackDurationUs: Long = 0 // 每帧之间微妙 (ms * 1000)
    private var hasAudio = false // 是否存在音频轨道

    /**
     * A non-null scope means that loop has been started; each start function returns early while
     * its scope is set, and cancelJobs nulls them so play can start them again.
     */
    private var videoDecodeJob: CoroutineScope? = null

    private var pendingJob: CoroutineScope? = null

    private var audioDecodeJob: CoroutineScope? = null

    private var videoExtractJob: CoroutineScope? = null

    private var seekJob: CoroutineScope? = null

    /*
    ready -> 播放器是否准备好（如组件，解码器等）
    paused -> 解码器是否暂停
    seeking -> seek 中，解码器有部分列表操作需要 在线程里同步操作，需要等到 同步结束才可以继续解码操作
    stopped -> 播放器是否停止，（Undetermined） -> [准备中] -> prepare([ready])成功 -> 更新播放位置
    */
    private var paused = AtomicBoolean(true) // 解码器是否暂停
    /**
     * seekTo sets this before it queues a request, and the seek task clears it in its finally
     * block. Extraction and audio decoding pause on this flag, while video decoding waits on
     * seekRunning instead.
     */
    private var seeking = AtomicBoolean(false) // 是否处于定位状态
    /**
     * This starts as true, so the first prepare skips stop(). prepare clears it, and every
     * background loop exits once it turns true again.
     */
    private var stopped = AtomicBoolean(true) // Undetermined 未确定 // dispose or stop 用户关闭播放器
    /**
     * Guards two things: the disposed check against the stopped reset in prepare, and the
     * check-then-start of the seek task against its own teardown.
     */
    private val lock = Any()

    /**
     * True only while the seek coroutine's body is running; the video decode loop skips frames
     * during that time.
     */
    private var seekRunning = AtomicBoolean(false)

    /**
     * Capacity -1 is Channel.CONFLATED, so only the newest pending seek is kept and each new send
     * replaces an unread one, which is answered false. trySend does not fail while the channel is
     * open.
     */
    private var seekChannel = Channel<Pair<Long, MethodChannel.Result>>(-1) { dropped ->
        postToMainLooper { dropped.second.success(false) }
    }

    // 播放器信息
    fun getVideoInfo(): Map<String, Any?> {
        // Duration is reported in seconds, so 8_500_000 µs becomes 8.5. Width, height and fps are
        // null when there is no primary decoder.
        return mapOf(
            "duration" to this.durationUs / 1_000_000.0,
            "width" to this.primaryPlayer?.videoWidth?.toDouble(),
            "height" to this.primaryPlayer?.videoHeight?.toDouble(),
            "videoFps" to this.primaryPlayer?.frameRate?.toDouble(),
            "videoHasAudio" to this.hasAudio,
        )
    }

    // 暂停播放
    fun pause() {
        // The loops are cancelled and their scopes cleared before the flag changes, so the next
        // play() builds fresh loops.
        this.cancelJobs()
        paused.set(true)
        this.primaryPlayer?.setPlaying(false)
        this.secondaryPlayer?.setPlaying(false)
        this.audioPlayer?.setPlaying(false)
    }

    // 开始播放
    fun play() {
        // Workers start before paused is cleared; their start functions do nothing if a loop
        // already exists.
        this.startPlayback() // 开始播放 并启动工作线程
        this.paused.set(false)
        this.primaryPlayer?.setPlaying(true)
        this.secondaryPlayer?.setPlaying(true)
        this.audioPlayer?.setPlaying(true)
    }

    fun stop() {
        // Repeated calls return at once, so stop and dispose can both run safely.
        if (stopped.get()) return
        pause()
        this.stopped.set(true)
        this.exporter?.cancel()
        // Cancelling closes the channel and drops any unread seek, which reaches the drop handler
        // and is answered false. prepare builds a new channel once this one reports closed for
        // send.
        this.seekChannel.cancel()
        this.seekJob?.cancel()
        this.release()
    }

    /**
     * 清理资源
     */
    private fun release() {
        this.primaryPlayer?.release3()
        this.secondaryPlayer?.release3()
        this.audioPlayer?.release()
        this.primaryPlayer = null
        this.secondaryPlayer = null
        this.audioPlayer = null
    }

    private fun waitUntilReady() {
        try {
            // 预加载，确保 从打开到播放 正常播放
            while (true) {
                // A missing decoder counts as satisfied because null != false is true. With no
                // secondary video, only the primary decoder has to report pending output.
                if ((this.primaryPlayer?.hasPendingOutputs() != false) &&
                    (this.secondaryPlayer?.hasPendingOutputs() != false)
                ) {
                    break
                }
                // Audio is extracted too, so its input is buffered before playback starts.
                this.primaryPlayer?.extractFrame()
                this.secondaryPlayer?.extractFrame()
                this.audioPlayer?.extractFrame()
            }
            // Decodes the frame at position 0 so the first picture is shown before play.
            this.primaryPlayer?.decodeFrame(0)
            this.secondaryPlayer?.decodeFrame(0)
        } catch (e: Exception) {
            Logger.error(this.tag, "ready exception: $e", e)
        } finally {
            this.ready = true
        }
    }

    private fun postToMainLooper(runnable: Runnable) {
        // EventSink and MethodChannel.Result replies must run on the platform main thread, so
        // every callback from the coroutines goes through here.
        Handler(Looper.getMainLooper()).post(runnable)
    }

    fun seekTo(target: Long, result: MethodChannel.Result) {
        // Once the player is stopped the request is answered false at once and not queued.
        if (this.stopped.get()) return result.success(false)
        this.seeking.set(true)
        // The result of trySend is ignored. If an older request is still unread, the conflated
        // channel replaces it and that older caller gets false.
        this.seekChannel.trySend(Pair(target, result))
        synchronized(this.lock) {
            // If a task is already running, it drains the new item in its loop or restarts itself
            // from its finally block, so only one seek task exists at a time.
            if (!this.seekRunning.get() && this.seekJob == null) {
                startSeekTask()
            }
        }
    }

    private fun startSeekTask() {
        this.seeking.set(true)
        // Each task gets a fresh scope; the finally block cancels it and clears it.
        this.seekJob = CoroutineScope(Dispatchers.Default)
        this.seekJob?.launch {
            this@VideoPlayer.seekRunning.set(true)
            var pendingResult: MethodChannel.Result? = null
            try {
                while (true) {
                    val received = this@VideoPlayer.seekChannel.tryReceive()
                    // tryReceive never suspends, and it fails both when the channel is empty and
                    // when it is closed, so the loop ends as soon as nothing is queued.
                    if (received.isClosed || received.isFailure) break
                    val item = received.getOrNull()
                    if (this@VideoPlayer.stopped.get()) break

                    if (item != null) {
                        val target = item.first
                        val result = item.second
                        pendingResult = result

                        // All three decoders move to the same target, and both position fields are
                        // overwritten, so the video loop resumes from the target once seekRunning
                        // drops.
                        this@VideoPlayer.audioPlayer?.seekTo(target)
                        this@VideoPlayer.primaryPlayer?.seekTo(target)
                        this@VideoPlayer.secondaryPlayer?.seekTo(target)
                        this@VideoPlayer.audioPosition = target
                        this@VideoPlayer.position = target
                        postToMainLooper {
                            this@VideoPlayer.eventSink?.success(
                                mapOf(
                                    "progress" to target.toDouble() / this@VideoPlayer.durationUs
                                )
                            )
                        }
                        result.success(true)
                        // Cleared after a successful reply so the generic catch never answers the
                        // same result twice.
                        pendingResult = null
                        Logger.info(this@VideoPlayer.tag, "seek end: $target")
                    }
                    if (this@VideoPlayer.seekChannel.isEmpty) break
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is only logged, and no reply goes to a request that was in flight.
                Logger.error(this@VideoPlayer.tag, "[SeekThread] exception: $e", e)
            } catch (e: Exception) {
                Logger.error(this@VideoPlayer.tag, "[SeekThread] exception: $e", e)
                pendingResult?.success(false)
            } finally {
                Logger.info(this@VideoPlayer.tag, "seek task end")
                // Clearing the flags under the lock closes a gap. A seekTo that arrives after the
                // last empty tryReceive sees seekRunning still true and does not start a task, but
                // it leaves the channel non-empty, so the isEmpty check below starts a new task
                // for it.
                synchronized(this@VideoPlayer.lock) {
                    this@VideoPlayer.seekRunning.set(false)
                    this@VideoPlayer.seeking.set(false)
                    // The task cancels its own scope before nulling it; a restarted task builds a
                    // new scope.
                    this@VideoPlayer.seekJob?.cancel()
                    this@VideoPlayer.seekJob = null
                    if (!this@VideoPlayer.stopped.get() && !this@VideoPlayer.seekChannel.isEmpty) {
                        startSeekTask()
                    }
                }
            }
        }
    }

    // 设置音频是否静音
    fun setAudioEnabled(enabled: Boolean) {
        // Does nothing when no audio decoder exists, for example when the file has no audio track.
        this.audioPlayer?.setMuted(!enabled)
    }

    // 判断是在有音频轨道
    private fun hasAudioTrack(context: Context, filePath: String): Boolean {
        // Uses a short-lived extractor only to scan tracks; the finally block releases it on every
        // path, and any exception makes the method return false.
        val extractor = android.media.MediaExtractor()

        var mimeTypeAudio: String? = null

        try {
            when {
                filePath.startsWith("assets://") -> {
                    // 处理 Assets 文件
                    val realAssetPath = filePath.replace("assets://", "") // 移除 assets:// 前缀

                    val assetFileDescriptor = VideoPlayerPlugin.context.assets?.openFd(realAssetPath)
                    if (assetFileDescriptor != null) {
                        // 设置 AssetFileDescriptor 获取方式
                        assetFileDescriptor.use { extractor.setDataSource(it) }
                    }
                }

                filePath.startsWith("/") -> {
                    // 处理本地文件路径
                    extractor.setDataSource(filePath)
                }

                else -> {
                    // 处理网络地址或 System 文件（使用 context）
                    extractor.setDataSource(context, Uri.parse(filePath), null)
                }
            }

            // 遍历所有轨道并查找音频轨道
            // 轨道数量
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                // Tracks that have no MIME string are skipped, not treated as failures.
                val mimeType = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mimeType.startsWith("audio/")) {
                    mimeTypeAudio = mimeType
                    break
                }
            }

            // True as soon as the first track whose MIME starts with "audio/" is found.
            return mimeTypeAudio != null
        } catch (e: Exception) {
            Logger.error(this.tag, "hasAudio exception: $e", e)
            return false
        } finally {
            extractor.release()
        }
    }

    // Methods ----------------------------------------------------------------------------------------------------------------

    @Throws(IOException::class)
    fun prepare(
        context: Context,
        videoPaths: List<String>,
        texture1: SurfaceTexture,
        surfaceTexture2: SurfaceTexture?
    ) {
        // A disposed player throws. A running player is stopped first, which releases its decoders
        // before new ones are built.
        this.checkNotDisposed()
        if (!this.stopped.get()) {
            // 未停止播放器
            this.stop()
        }
        // videoPaths must hold at least one entry, or indexing throws.
        this.primaryPlayer = VideoDecoder(context, videoPaths[0], texture1) // 视频1
        this.durationUs = this.primaryPlayer!!.durationUs.toLong()
        // The second video is used only when both a second path and a second texture are given.
        // Duration becomes the shorter of the two, so 10 s and 8 s give 8 s.
        if (videoPaths.size > 1 && surfaceTexture2 != null) {
            // 设置了第二个视频及纹理，多轨混合
            this.secondaryPlayer = VideoDecoder(context, videoPaths[1], surfaceTexture2) // 视频2
            this.durationUs = min(this.durationUs, this.secondaryPlayer!!.durationUs)
        }
        // Audio always comes from the first path only.
        this.hasAudio = hasAudioTrack(context, videoPaths[0])
        if (this.hasAudio) {
            // 判断有音频轨道
            this.audioPlayer = AudioDecoder(context, videoPaths[0])
        }
        this.trackDurationUs = this.primaryPlayer!!.frameIntervalUs.toLong()
        this.position = 0
        this.audioPosition = 0

        // dispose sets disposed under the same lock. If it wins, prepare releases what it built
        // and throws; if prepare wins, stopped is already false, so the stop() inside dispose
        // really runs.
        synchronized(this.lock) {
            if (this.disposed) {
                this.release() // 抛出错误之前，清理资源
                throw IllegalStateException("player is disposed")
            }
            this.stopped.set(false)
        }

        // 等待准备播放（主要是作用是：音视频完全同步播放）
        this.seekJob = null
        this.seekRunning.set(false)
        this.seeking.set(false)
        // The channel is rebuilt only after a stop has closed it, with the same drop handler.
        if (this.seekChannel.isClosedForSend) {
            this.seekChannel =
                Channel<Pair<Long, MethodChannel.Result>>(-1) { dropped ->
                    postToMainLooper { dropped.second.success(false) }
                }
        }

        // Blocks the calling thread until preloading finishes.
        this.waitUntilReady()
    }

    // 开始视频渲染
    private fun startVideoDecoding() {
        if (this.videoDecodeJob != null) return

        // 使用协程处理解码
        this.videoDecodeJob = CoroutineScope(Dispatchers.Default)
        this.videoDecodeJob?.launch {
            try {
                while (isActive) {
                    // 通过循环，检查协程是否应该继续
                    if (this@VideoPlayer.stopped.get()) break

                    // Checks seekRunning rather than seeking, so frames can still be decoded
                    // between seekTo and the moment the seek task starts.
                    if (!this@VideoPlayer.paused.get() && !this@VideoPlayer.seekRunning.get()) {
                        // A missing decoder counts as 1, never as the -1 end marker.
                        val primaryResult = this@VideoPlayer.primaryPlayer?.decodeFrame(this@VideoPlayer.position)
                            ?: 1
                        val secondaryResult =
                            this@VideoPlayer.secondaryPlayer?.decodeFrame(this@VideoPlayer.position)
                                ?: 1

                        // 渲染进度
                        postToMainLooper {
                            this@VideoPlayer.eventSink?.success(
                                mapOf(
                                    "progress" to this@VideoPlayer.position.toDouble() / this@VideoPlayer.durationUs
                                )
                            )
                        }
                        // The end event fires again on every pass while a decoder keeps returning
                        // -1, because playback is not paused here.
                        if (primaryResult == -1 || secondaryResult == -1) {
                            // 播放到结束
                            // 通知播放结束（处理结束时，并没有进行暂停操作，是为了，支持用户操作播放器）
                            postToMainLooper {
                                // 监听播放到结束
                                this@VideoPlayer.eventSink?.success(mapOf("onPlayToEndTime" to true))
                            }
                        }
                        // 控制帧率 (约30fps)
                        delay(33L) // (1_000_000 / 30) / 1000 (舍弃的帧率)

                        // 更新位置
                        if (this@VideoPlayer.hasAudio) {
                            // 如果存在音频，使用音频作为时钟
                            val audioRenderPositionUs = this@VideoPlayer.audioPlayer?.getRenderPositionUs() ?: 0L
                            // Only when audio has reached EOF and its render position is past the
                            // duration does position return to 0 and the audio buffer get flushed.
                            if (audioRenderPositionUs > this@VideoPlayer.durationUs && this@VideoPlayer.audioPlayer?.isEof == true) {
                                // 视频播放结束，重新开始
                                this@VideoPlayer.position = 0
                                this@VideoPlayer.audioPlayer?.flush() // 清空音频缓冲区
                                // 通知播放结束（处理结束时，并没有进行暂停操作，是为了，支持用户操作播放器）
                                postToMainLooper {
                                    // 监听播放到结束
                                    this@VideoPlayer.eventSink?.success(mapOf("onPlayToEndTime" to true))
                                }
                            } else if (this@VideoPlayer.audioPlayer?.isEof == true) {
                                // 视频音频比视频短,手动修改一下时间
                                this@VideoPlayer.position += 33333
                                // Starting from 0, the steps go 33333, 66666, 99999→100000,
                                // 133333, so every third step lands on a 100 ms multiple. From an
                                // unaligned start such as 50000 (83333, 116666, 149999) the bump
                                // never triggers.
                                if ((this@VideoPlayer.position % 100000).toInt() == 99999) {
                                    this@VideoPlayer.position++
                                }
                            } else {
                                // Otherwise the video follows the audio render position directly.
                                this@VideoPlayer.position = audioRenderPositionUs
                            }
                        } else {
                            // 否则按固定帧间隔计时
                            this@VideoPlayer.position += 33333 // 约30fps (微妙)
                            if ((this@VideoPlayer.position % 100000).toInt() == 99999) {
                                // 每三帧补齐 1 微秒，使累计时间对齐到 100000
                                this@VideoPlayer.position++
                            }
                        }
                    } else {
                        // 渲染及等待时间
                        delay(10)
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                Logger.warning(this@VideoPlayer.tag, "Coroutine job was canceled: $e", e)
            } catch (e: Exception) {
                Logger.error(this@VideoPlayer.tag, "video decode exception: $e", e)
            }
        }
    }

    // 开始音频渲染
    private fun startAudioDecoding() {
        if (this.audioDecodeJob != null) return
        this.audioDecodeJob = CoroutineScope(Dispatchers.Default)
        this.audioDecodeJob?.launch {
            try {
                while (isActive) {
                    // 通过循环，检查协程是否应该继续
                    if (this@VideoPlayer.stopped.get()) break

                    // This loop waits on seeking, which is set as soon as seekTo is called, so
                    // audio stops before the seek task begins.
                    if (!this@VideoPlayer.paused.get() && !this@VideoPlayer.seeking.get()) {
                        val decodedPosition = this@VideoPlayer.audioPlayer?.decodeFrame()
                        // Null or non-positive decode results keep the last known audio position.
                        this@VideoPlayer.audioPosition = if (decodedPosition != null && decodedPosition > 0) {
                            decodedPosition
                        } else {
                            this@VideoPlayer.audioPosition
                        }
                    } else {
                        // 渲染及等待时间
                        delay(10)
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                Logger.warning(this@VideoPlayer.tag, "Coroutine job was canceled: $e", e)
            } catch (e: Exception) {
                Logger.error(this@VideoPlayer.tag, "audio decode exception: $e", e)
            }
        }
    }

    private fun startVideoExtraction() {
        if (this.videoExtractJob != null) return
        this.videoExtractJob = CoroutineScope(Dispatchers.Default)
        this.videoExtractJob?.launch {
            try {
                // The loop runs on while(true) instead of isActive, but delay(1) is a cancellation
                // point, so cancelJobs still ends it.
                while (true) {
                    // 通过循环，检查协程是否应该继续
                    if (this@VideoPlayer.stopped.get()) break
                    // Extraction stops during a seek so the decoders' seekTo calls do not race
                    // with reads.
                    if (!this@VideoPlayer.seeking.get()) {
                        // 非定位状态下持续提取帧数据
                        this@VideoPlayer.primaryPlayer?.extractFrame()
                        this@VideoPlayer.secondaryPlayer?.extractFrame()
                        this@VideoPlayer.audioPlayer?.extractFrame()
                    }
                    delay(1)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                Logger.warning(this@VideoPlayer.tag, "Coroutine job was canceled: $e", e)
            } catch (e: Exception) {
                Logger.error(this@VideoPlayer.tag, "video extract exception: $e", e)
            }
        }
    }

    private fun checkNotDisposed() {
        // Reads the volatile flag without taking the lock.
        if (this.disposed) throw IllegalStateException("player is disposed")
    }

    private fun cancelJobs() {
        // Each scope is cancelled and then nulled, so the start functions' null guards allow a
        // restart.
        this.videoExtractJob?.cancel()
        this.videoExtractJob = null
        this.videoDecodeJob?.cancel()
        this.videoDecodeJob = null
        this.pendingJob?.cancel()
        this.pendingJob = null
        this.audioDecodeJob?.cancel()
        this.audioDecodeJob = null
    }

    fun dispose() {
        synchronized(this.lock) {
            // Setting this under the lock makes any prepare already past its own checks either see
            // it or finish before stop() runs.
            this.disposed = true
        }
        this.stop()
    }

    /**
     * 开始播放
     */
    private fun startPlayback() {
        // 同时启动工作线程
        startVideoExtraction()
        startVideoDecoding()
        // The audio loop starts only when prepare found an audio track.
        if (this.hasAudio) {
            startAudioDecoding()
        }
    }

    // 导出视频
    @Throws(IOException::class, InterruptedException::class, ExportException::class)
    fun exportVideo(
        appContext: Context,
        source: String,
        outputPath: String,
        startTime: Double,
        endTime: Double,
        targetFps: Int?, minFps: Int?, targetBitrate: Int?,
        maxResolution: Int?, minResolution: Int?,
        decodeTimeoutSec: Int?, decodeOpenGLTimeoutSec: Int?,
        removeAudio: Boolean,
        stopPreviewVideo: Boolean, // 导出时停止预览解码器
        forceSdr: Boolean
    ) {
        this.checkNotDisposed()
        try {
            // The exporter is created once and reused. Only this branch passes eventSink to it, so
            // a sink assigned later never reaches an existing exporter.
            if (this.exporter == null) {
                this.exporter =
                    VideoExporter()
                        .also {
                            it.setEventSink(this.eventSink)
                        }
            } else {
                // The earlier export is cancelled and polled every 50 ms. After 41 polls num is
                // 2050 and the wait gives up, so the new export can start while the old one is
                // still running. The calling thread is blocked throughout.
                var num = 0L
                // 等待现有任务完成（达到2秒，认为超时）
                this.exporter?.cancel()
                while (this.exporter?.isFinished() != true) {
                    java.lang.Thread.sleep(50)
                    num += 50
                    if (num > 2000) break
                }
                Logger.debug(this.tag, "Waiting for the current export task to finish: spent $num milliseconds")
            }

            // Only the primary preview decoder is stopped; the secondary and audio decoders are
            // left alone.
            if (stopPreviewVideo) {
                // 停止视频解码器
                this.primaryPlayer?.stopDecoder()
            }

            this.exporter?.export(
                appContext, source, outputPath,
                startTime, endTime,
                targetFps, minFps, targetBitrate, maxResolution, minResolution,
                decodeTimeoutSec, decodeOpenGLTimeoutSec, removeAudio, forceSdr
            )
        } catch (e: Exception) {
            Logger.error(this.tag, "export exception: $e", e)
            // Logged and rethrown unchanged, so callers still see the original exception type.
            throw e
        } finally {
            try {
                // Runs after both success and failure. Only the primary decoder is sought, to the
                // truncated startTime, and the position field is left unchanged. An error here is
                // logged and swallowed so it cannot replace the export's own exception.
                this.primaryPlayer?.seekTo(startTime.toLong()) // 恢复读取位置
            } catch (e: Exception) {
                Logger.error(this.tag, "seek after export exception: $e", e)
            }
        }
    }

    fun cancelExport() {
        // Does nothing until an export has created the exporter.
        this.exporter?.cancel()
    }

    companion object
}
