/*
 * Plays one or two videos in step, with audio from the first video when it has an audio track, and
 * reports progress and end of playback to Flutter through an event sink. setup() builds the
 * players, takes the shorter duration and decodes up to the first frame. play() starts three
 * loops: a prefetch loop that feeds input, a video loop that selects frames at the shared clock
 * mediaTimeUs, and an audio loop that drains decoded audio. Seeks go through a conflated channel
 * that one seek loop at a time handles, and the other loops idle while seekRequested is set.
 */
package app.player

import app.render2.VideoExporter
import app.log.Logger
import app.context.AppContextHolder

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

class ComparePlayer {

    companion object

    private var primaryVideo: ObtaLixPlayer? = null
    private var secondaryVideo: ObtaLixPlayer? = null
    private var audioPlayer: AudioDecoder? = null

    private var audioPositionUs: Long = 0L  // 当前音频解码位置，单位：微秒
    /**
     * Playback clock in microseconds, shared by the video loop, the seek loop and
     * handleEndOfPlayback; the video loop selects frames at this time and ends playback once it
     * reaches durationUs / speed.
     */
    private var mediaTimeUs = 0L

    private var ready = false
    private var eventSink: EventChannel.EventSink? = null

    /**
     * When a second video is set up, this holds the shorter of the two durations, so playback ends
     * when either video runs out.
     */
    private var durationUs = 0L
    private var videoDurationUs = 0L
    private var hasAudio = false

    private var scope: Job? = null
    /**
     * A null field means that loop is not running. The start methods test it to avoid launching a
     * loop twice, and cancelJobs nulls it so the next play() can launch the loop again.
     */
    private var decodeJob: CoroutineScope? = null
    private var progressJob: CoroutineScope? = null
    private var audioJob: CoroutineScope? = null
    private var prefetchJob: CoroutineScope? = null
    private var seekJob: CoroutineScope? = null

    /**
     * Starts true, so a freshly set-up player stays still until play().
     */
    private var paused = AtomicBoolean(true)
    /**
     * Set by seekTo and cleared only when a seek loop ends with the channel empty; while it is
     * set, the video, audio and prefetch loops wait.
     */
    private var seekRequested = AtomicBoolean(false)
    /**
     * Starts true, so the first setup() skips release(), and release() or seekTo() before any
     * setup does nothing.
     */
    private var released = AtomicBoolean(true)
    /**
     * True while a seek loop body is running; seekTo reads it under the channel lock.
     */
    private var seeking = AtomicBoolean(false)

    // A request replaced by a later one before the seek loop took it is answered false, so its
    // caller is not left waiting.
    private val seekChannel = Channel<Pair<Long, MethodChannel.Result>?>(Channel.CONFLATED) {
        it?.second?.success(false)
    }

    //当前播放倍速
    private var speed: Float = 1f

    // Least time between two progress events while playing (setProgressUpdateMs); a tick is ~33 ms.
    private var progressUpdateMs = 33L
    /**
     * Wall-clock time of the last progress event; because it starts at 0, the first tick always
     * emits.
     */
    private var lastProgressAtMs = 0L

    /**
     * The video loop checks this once per tick of about 33 ms, so values below 33 behave like 33.
     * For example, 100 gives an event about every third tick.
     */
    fun setProgressUpdateMs(updateMs: Long) {
        progressUpdateMs = updateMs
    }

    fun isReady(): Boolean {
        return ready
    }

    /**
     * 判断本地视频文件是否包含音轨
     */
    private fun hasAudioTrack(context: Context, path: String): Boolean {
        // The extractor is released in finally, whether the method returns true early or
        // setDataSource throws; such an exception reaches setup().
        val extractor = MediaExtractor()
        try {
            when {
                // 从 assets 目录加载
                path.startsWith("assets://") -> {
                    val assetPath = path.replace("assets://", "")
                    val afd = AppContextHolder.getContext().assets.openFd(assetPath)
                    afd.use { extractor.setDataSource(it) }
                }
                // 从本地绝对路径加载
                path.startsWith("/") -> {
                    extractor.setDataSource(path)
                }
                // 支持 http 或 https 或 content://URI
                else -> {
                    val uri = Uri.parse(path)
                    extractor.setDataSource(context, uri, null)
                }
            }

            // Returns on the first track whose MIME type starts with "audio/"; a source with no
            // such track, or no tracks, gives false.
            loop@ for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                Logger.d("preview", "video format: $mime")

                when {
                    mime?.startsWith("audio/") == true -> {
                        return true
                    }
                }
            }

        } finally {
            extractor.release()
        }
        return false
    }


    fun isPaused(): Boolean {
        return paused.get()
    }

    /**
     * Duration is reported in seconds: 12_500_000 µs gives 12.5. The width, height and fps entries
     * are null while no primary player exists.
     */
    fun getVideoInfo() = mapOf(
        "duration" to durationUs / 1_000_000.0,
        "width" to primaryVideo?.width?.toDouble(),
        "height" to primaryVideo?.height?.toDouble(),
        "videoFps" to primaryVideo?.fps?.toDouble(),
        "videoHasAudio" to hasAudio
    )


    fun setup(
        context: Context,
        videoPaths: MutableList<String>,
        texture1: SurfaceTexture,
        textureEntry2: SurfaceTexture?,
        speed: Float,
    ) {
        // Calling setup() on a live player tears down the previous players and loops first.
        if (!released.get()) {
            release()
        }
        // Set before the players are made, so players left by a setup that throws part way are
        // released by the next release().
        released.set(false)
        Logger.d("compare video setup", "paths: $videoPaths")
        this.speed = speed
        // videoPaths must hold at least one path; an empty list throws here.
        primaryVideo = ObtaLixPlayer(
            context, videoPaths[0], texture1, playbackRate = speed
        )

        durationUs = primaryVideo!!.durationUs

        // A second player is made only when both a second path and a second texture are given;
        // otherwise any extra paths are ignored.
        if (videoPaths.size > 1 && textureEntry2 != null) {
            secondaryVideo = ObtaLixPlayer(
                context, videoPaths[1], textureEntry2, playbackRate = speed
            )
            // For example, 10 s and 8 s videos give durationUs = 8_000_000.
            durationUs = min(durationUs, secondaryVideo!!.durationUs)
        }

        // Audio is probed and decoded from the first path only.
        hasAudio = hasAudioTrack(context, videoPaths[0])
        if (hasAudio) {
            audioPlayer = AudioDecoder(context, videoPaths[0], speed)
        }

        videoDurationUs = primaryVideo!!.frameDurationUs

        mediaTimeUs = 0L
        audioPositionUs = 0L

        prepareTracks()
    }

    private fun prepareTracks() {
        try {
            // 找到首帧
            while ((primaryVideo?.hasPendingFrames() == false) || (secondaryVideo?.hasPendingFrames() == false)) {
                // Extraction, and audio input feeding, repeat until every present video player has
                // a decoded frame pending.
                primaryVideo?.extractFrame()
                secondaryVideo?.extractFrame()
                audioPlayer?.feedInput()
            }
            // Selecting time 0 puts the first frame on each texture before play() is called.
            primaryVideo?.selectFrame(0)
            secondaryVideo?.selectFrame(0)
        } catch (e: Exception) {
            Logger.d("ObtaLixPlayer", "ready exception: $e")
        } finally {
            // ready becomes true even after a caught exception, so isReady() reports that
            // preparation finished, not that it succeeded.
            ready = true
        }
    }

    fun play() {
        Logger.d("compare_video_player", "play")
        // startJobs launches only the loops whose fields are null, so calling play() while already
        // playing does not duplicate them.
        startJobs()
        paused.set(false)

        primaryVideo?.apply { setRenderEnabled(true) }
        secondaryVideo?.apply { setRenderEnabled(true) }
        audioPlayer?.apply { setPlaying(true) }
    }

    fun pause() {
        Logger.d("compare_video_player", "pause")
        // The clock is kept, so the next play() resumes from mediaTimeUs. The seek loop is not
        // cancelled here, so a pending seek still completes while paused.
        cancelJobs()
        paused.set(true)
        primaryVideo?.apply { setRenderEnabled(false) }
        secondaryVideo?.apply { setRenderEnabled(false) }
        audioPlayer?.apply { setPlaying(false) }

    }

    fun release() {
        if (released.get()) {
            return
        }
        // The loops, the seek loop too, are taken before pause() cancels and drops them, and are
        // waited for, so none is still using a player when it is released and nulled. released is
        // set first so the loops' `!released` checks stop them.
        val loops = listOfNotNull(prefetchJob, decodeJob, audioJob, seekJob).map { it.coroutineContext.job }
        pause()
        released.set(true)
        runBlocking { loops.forEach { it.cancelAndJoin() } }

        // The players are released only after the loops above have been joined.
        scope?.cancel()
        primaryVideo?.release()
        secondaryVideo?.release()
        audioPlayer?.release()
        primaryVideo = null
        secondaryVideo = null
        audioPlayer = null
    }


    private fun handleEndOfPlayback() {
        // The compare-and-set lets only one caller move from playing to paused and send the end
        // event. If playback is already paused, nothing is sent.
        if (!paused.compareAndSet(false,true)){
            //已经触发onPlayToEndTime 回调，等待dart处理
            return
        }
        // The clock is set to the same end value the video loop tests against. For example,
        // durationUs 10_000_000 at speed 2 gives 5_000_000.
        mediaTimeUs = (durationUs / speed).toLong()
        val progress = mediaTimeUs.toDouble() / durationUs
        pause()
        // The event is sent on the UI thread. Its onPlayToEndTime flag tells Dart that playback
        // stopped, and playback stays paused until Dart acts.
        AppContextHolder.runOnUiThread {
            eventSink?.success(
                mapOf(
                    "progress" to progress,
                    "onPlayToEndTime" to true
                )
            )
        }
    }


    fun startVideoLoop() {
        if (decodeJob == null) {
            decodeJob = CoroutineScope(Dispatchers.Default)
            decodeJob?.launch {
                try {
                    while (isActive && !released.get()) {
                        // The loop idles in 10 ms steps while paused or seeking instead of
                        // exiting, so it carries on after a seek without being relaunched.
                        if (paused.get() || seekRequested.get()) {
                            delay(10)
                            continue
                        }

                        if (mediaTimeUs >= durationUs / speed) {
                            handleEndOfPlayback()
                            break
                        }

                        // A missing secondary player counts as 1, so only a present player
                        // returning -1 ends playback.
                        val primaryResult = primaryVideo?.selectFrame(mediaTimeUs) ?: 1
                        val secondaryResult = secondaryVideo?.selectFrame(mediaTimeUs) ?: 1
                        if (primaryResult == -1 || secondaryResult == -1) {
                            handleEndOfPlayback()
                            break
                        }

                        if (System.currentTimeMillis() - lastProgressAtMs >= progressUpdateMs) {
                            lastProgressAtMs = System.currentTimeMillis()
                            emitProgress(mediaTimeUs)
                        }
                        // One tick of about 33 ms, roughly 30 frames per second.
                        delay(33)

                        // Checking again after the delay keeps the clock from being advanced past
                        // a position that the seek loop set during the delay.
                        if (paused.get() || seekRequested.get()) {
                            continue
                        }

                        // 没有音频解码器时，按固定步长推进进度
                        if(audioPlayer == null){
                            // Without audio, the clock steps 0, 33_333, 66_666, 99_999; the check
                            // below turns 99_999 into 100_000.
                            mediaTimeUs += 33333
                            // 跳过 x99999 微秒的点位
                            if(mediaTimeUs % 100_000 == 99999L){
                                mediaTimeUs += 1
                            }
                            continue
                        }

                        val renderPositionUs = audioPlayer?.getRenderPositionUs() ?: 0L

                        // When the audio track ends before the video, the clock falls back to
                        // fixed steps so the video keeps playing.
                        if (audioPlayer?.isEndOfStream() == true) {
                            mediaTimeUs += 33333
                            // 跳过 x99999 微秒的点位
                            if(mediaTimeUs % 100_000 == 99999L){
                                mediaTimeUs += 1
                            }
                            continue
                        }

                        // Otherwise the clock follows the audio render position, so frames are
                        // chosen to match the audio being heard.
                        mediaTimeUs = renderPositionUs
                    }

                } catch (e: CancellationException) {
                    Logger.i("ObtaLixPlayer", "Coroutine job was canceled: $e")
                } catch (e: Exception) {
                    Logger.d("ObtaLixPlayer", "video decode exception: $e")
                }
            }
        }
    }


    fun startAudioLoop() {
        if (audioJob == null) {
            audioJob = CoroutineScope(Dispatchers.Default)
            audioJob?.launch {
                try {
                    while (isActive && !released.get()) {
                        if (paused.get() || seekRequested.get()) {
                            delay(10)
                            continue
                        }

                        val newAudioPosition = audioPlayer?.decodeOutput()
                        // 仅在解码位置大于 0 时更新
                        audioPositionUs = if (newAudioPosition != null && newAudioPosition > 0) {
                            newAudioPosition
                        } else {
                            audioPositionUs
                        }

                    }
                } catch (e: CancellationException) {
                    Logger.i("ObtaLixPlayer", "Coroutine job was canceled: $e")
                } catch (e: Exception) {
                    Logger.d("ObtaLixPlayer", "audio decode exception: $e")
                }
            }
        }
    }

    fun startPrefetch() {
        if (prefetchJob == null) {
            // This loop runs on Dispatchers.IO, while the video and audio loops run on
            // Dispatchers.Default.
            prefetchJob = CoroutineScope(Dispatchers.IO)
            prefetchJob?.launch {
                try {
                    while (isActive && !released.get()) {
                        // Extraction stops while a seek is pending, so the players are not fed
                        // while the seek loop repositions them. The loop does not check paused,
                        // but pause() cancels it.
                        if (seekRequested.get()) {
                            delay(1)
                            continue
                        }
                        (primaryVideo?.extractFrame())
                        (secondaryVideo?.extractFrame())
                        (audioPlayer?.feedInput())

                        // Each pass yields for 1 ms before extracting again.
                        delay(1)

                    }
                } catch (e: CancellationException) {
                    Logger.i("ObtaLixPlayer", "Coroutine job was canceled: $e")
                } catch (e: Exception) {
                    Logger.d("ObtaLixPlayer", "extract exception: $e")
                }
            }
        }
    }

    private fun startJobs() {
        startPrefetch()
        startVideoLoop()
        // The audio loop is launched only when setup found an audio track.
        if(hasAudio){
            startAudioLoop()
        }
    }

    /**
     * cancel() does not wait, so a loop may still finish its current step; release() joins the
     * loops separately.
     */
    private fun cancelJobs() {
        prefetchJob?.cancel()
        prefetchJob = null
        decodeJob?.cancel()
        decodeJob = null
        progressJob?.cancel()
        progressJob = null
        audioJob?.cancel()
        audioJob = null
    }

    /**
     * 上报play进度
     */
    private fun emitProgress(position: Long) {
        // Nothing is emitted while durationUs is 0. Positions are clamped, so 9_000_000 µs against
        // an 8_000_000 µs duration reports 1.0.
        durationUs.takeIf { it > 0L }?.let { duration ->
            val clampedPositionUs = position.coerceIn(0, duration)
            Logger.d(
                "ObtaLixPlayer",
                "emitProgress positionUs=$position, clampedPositionUs=$clampedPositionUs"
            )
            AppContextHolder.runOnUiThread {
                eventSink?.success(
                    mapOf(
                        "progress" to clampedPositionUs.toDouble() / duration.toDouble(),
                    )
                )
            }
        }
    }

    fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }


    /**
     * 移动到指定位置
     */
    fun seekTo(position: Long, result: MethodChannel.Result) {
        // released is also true before the first setup, so a seek then is answered false at once.
        if(released.get()){
            result.success(false)
            return
        }
        //中断上一个seek操作
        seekRequested.set(true)
        // Only one seek loop runs at a time; a running loop picks up requests sent while it works.
        // The lock is the one the ending loop takes, so a request sent as it ends starts the next.
        synchronized(seekChannel) {
            // Because the channel is conflated, a request still pending is replaced by this one
            // and answered false by the channel's handler.
            seekChannel.trySend(Pair(position, result))
            if(!seeking.get() && seekJob == null){
                startSeekLoop()
            }
        }
    }

    private fun startSeekLoop(){
        seekJob = CoroutineScope(Dispatchers.Default)
        seekJob?.launch {
            seeking.set(true)
            try {
                while (true){
                    // tryReceive does not suspend; an empty channel gives a failure result and
                    // ends the loop.
                    val result = seekChannel.tryReceive()
                    if(result.isClosed || result.isFailure){
                        break
                    }
                    val request = result.getOrNull()

                    // A seek that arrives during release is answered false.
                    if(released.get()){
                        request?.second?.success(false)
                        break
                    }
                    if(request != null){
                        val (position, result) = request
                        // Audio is moved first, then each video. A missing secondary player counts
                        // as success, and the request succeeds only if both video seeks do.
                        audioPlayer?.seekTo(position)
                        val seekSuccess1 = primaryVideo?.seek(position) ?: true
                        val seekSuccess2 = secondaryVideo?.seek(position) ?: true
                        val seekSuccess = seekSuccess1 && seekSuccess2
                        // On failure, the clock and audioPositionUs keep their old values.
                        if(seekSuccess){
                            audioPositionUs = position
                            mediaTimeUs = position
                            // While playing, the video loop reports progress itself; when paused,
                            // this event is the only progress update the new position gets.
                            if(paused.get()){
                                emitProgress(position)
                            }
                        }
                        result.success(seekSuccess)
                        Logger.i("ObtaLixPlayer", "seek end: $position, success: $seekSuccess")
                    }

                    // The loop ends when nothing is queued; the finally block re-checks under the
                    // lock for a request that came in meanwhile.
                    if(seekChannel.isEmpty){
                        break
                    }
                }
            }catch (e: Exception){
                Logger.e(
                    "ObtaLixPlayer", "[SeekThread] exception: $e", e
                )
            }finally {
                Logger.i("ObtaLixPlayer", "seek task end")
                synchronized(seekChannel) {
                    seeking.set(false)
                    // Cancelling its own scope here does not stop the remaining lines, which do
                    // not suspend.
                    seekJob?.cancel()
                    seekJob = null
                    // Clearing seekRequested lets the idle video, audio and prefetch loops resume; a
                    // request sent after the loop found the channel empty starts the next loop.
                    if (seekChannel.isEmpty) seekRequested.set(false) else startSeekLoop()
                }
            }
        }
    }


    fun setAudioMuted(muted: Boolean) {
        audioPlayer?.setMuted(muted)
    }

    /**
     * The new speed also changes the video loop's end test, durationUs / speed, from its next tick
     * on.
     */
    fun setSpeed(speed: Float) {
        this.speed = speed
        primaryVideo?.setPlaybackRate(speed)
        secondaryVideo?.setPlaybackRate(speed)
        audioPlayer?.setSpeed(speed)
    }


    /**
     * Only the most recent exporter is kept.
     */
    private var exporter: VideoExporter? = null

    /**
     * 导出视频
     */
    fun exportVideo(
        context: Context,
        source: String,
        outputPath: String,
        positionStart: Double,
        positionEnd: Double,
        task: Int?
    ) {
        // The exporter gets the sink that is set when it is created; a later setEventSink() does
        // not reach it.
        exporter = VideoExporter().apply {
            setEventSink(this@ComparePlayer.eventSink)
        }
        exporter?.export(
            context,
            source,
            outputPath,
            positionStart,
            positionEnd,
            task
        )
    }
}
