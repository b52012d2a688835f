/*
 * Decodes one local, asset or URI video track with MediaCodec into a caller-supplied
 * SurfaceTexture, so a caller can step frames by presentation time rather than play in real time.
 * Construction reads the track format, sets size, fps, duration and frame timing, and then
 * configures the decoder, routing HDR content through an HdrToSdrRenderer texture. extractFrame
 * feeds one sample and collects at most one decoded output buffer per call, and selectFrame and
 * seek choose which held buffer to render and release the others. One reentrant lock guards the
 * codec, the extractor and the held-buffer map, and the stopped flag makes every entry point
 * return early once release begins.
 */
package app.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Size
import android.view.Surface
import app.log.Logger
import app.media.MediaUtils
import app.context.AppContextHolder
import render.egl.ColorTransfer
import render.egl.HdrToSdrRenderer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

/**
 * Video decoder for compare mode.
 *
 * Thread Safety:
 * - Uses ReentrantLock for atomic frame operations
 * - Frame extraction and frame selection share the same lock
 */
class ObtaLixPlayer(
    private val context: Context,
    private val path: String,
    private val texture: android.graphics.SurfaceTexture,
    private var playbackRate: Float
) { companion object {

    }

    /**
     * Stays null when no video track is found or the track has no MIME type; the null checks in
     * the methods below cover that.
     */
    private var codec: MediaCodec? = null
    /**
     * Shared by selectVideoTrack, extractFrame and seek, so its read position is the decoder's
     * input position and must only move under the lock.
     */
    private val extractor = MediaExtractor()
    
    /**
     * Starts true and is cleared only after init has configured a decoder, so a player without a
     * video track refuses every operation.
     */
    private val stopped = AtomicBoolean(true)
    private val renderEnabled = AtomicBoolean(true)
    /**
     * Reentrant because seek holds it while calling selectFrame, extractFrame and flush, which
     * take it again.
     */
    private val lock = ReentrantLock()
    private var inputEndReached = false
    /**
     * Maps each decoded output buffer index still held here to its rate-scaled presentation time,
     * or -1 for the empty end-of-stream buffer; iteration follows dequeue order, and every entry
     * must go back to the codec through releaseOutputBuffer exactly once.
     */
    private val bufferTimestamps = LinkedHashMap<Int, Long>()
    
    /**
     * Comes from KEY_FRAME_RATE or, when the format lacks it or a duration, from the
     * sample-timestamp estimate in calculateFpsFromExtractor.
     */
    var fps: Double = 0.0     // 帧率
        private set
    var frameDurationUs: Long = 0   // 帧间隔(微秒)
        private set
    var width: Int = 0
        private set
    var height: Int = 0
        private set
    var durationUs: Long = 0 // 总时长(微秒)
        private set
    /**
     * Used only to cap the number of decode attempts in seek.
     */
    private var frameCount: Int = 0
    
    // Color information
    private var hdrEnabled = false
    private var renderer: HdrToSdrRenderer? = null
    private var outputTexture: SurfaceTexture? = null

    /**
     * selectVideoTrack must run first, because configureCodec reads the width, height and
     * hdrEnabled values it sets.
     */
    init {
        val videoFormat = selectVideoTrack()
        if (videoFormat != null) {
            configureCodec(videoFormat)
            stopped.set(false)
        }
    }

    /**
     * Returns -1 when the end-of-stream buffer was dropped at or past the end, 1 when a frame was
     * rendered, otherwise 0; the -1 case takes priority over 1.
     */
    @Throws(DecodeException::class)
    fun selectFrame(timeUs: Long, exact: Boolean = false): Int {
        var released = false
        var selected = false
        
        lock.withLock {
            if (stopped.get()) return 0

            try {
                //找到最接近的一帧
                //如果不是精确模式，那么就是找出时间小于指定时间的一帧直接放掉
                if (!exact) {
                    //可能seek到最后一帧，这时找下一帧其实是找不到的
                    while (!bufferTimestamps.values.all { it == -1L } &&
                           !bufferTimestamps.values.any { it >= timeUs }) {
                        // release sets this flag before taking the lock, so checking it here lets
                        // a waiting release proceed.
                        if (stopped.get()) return 0
                        bufferTimestamps.entries.forEach {
                            val time = it.value
                            if (time != -1L && time < timeUs) {
                                codec?.releaseOutputBuffer(it.key, false)
                            }
                        }
                        bufferTimestamps.entries.removeIf {
                            it.value != -1L && it.value < timeUs
                        }
                        // With an empty map the loop condition is already false, since all() is
                        // true on no values, so nothing is decoded here in that case.
                        if (!extractFrame()) break
                    }
                }
                
                //如果是精确模式，那么就一点一点地找出缓冲中最接近指定时间的帧，并且释放比它小的帧
                val closest = if (exact) {
                    //按照键缓存区索引，找出最接近的一帧的缓存区索引
                    bufferTimestamps.entries
                        .filter { it.value != -1L && it.value <= timeUs}
                        .maxByOrNull { it.value }?.key
                } else null

                // True when some held frame lies beyond timeUs or end of stream was reached,
                // meaning no nearer frame can arrive and the closest earlier frame should be shown
                // even if its time is not exactly timeUs.
                val seekToStartFrame = exact && bufferTimestamps.values.any { it == -1L || it > timeUs}
                bufferTimestamps.entries.removeIf {
                    val bufferIndex = it.key
                    val time = it.value
                    when {
                        time == -1L -> {
                            // The end marker is dropped only in non-exact mode once timeUs reaches
                            // the rate-scaled duration; at rate 2 and 10 s of content, that is
                            // timeUs >= 5_000_000.
                            if (!exact && timeUs >= durationUs / playbackRate) {
                                codec?.releaseOutputBuffer(bufferIndex, false)
                                released = true
                                true
                            } else {
                                false
                            }
                        }
                        else -> {
                            val isClosest = if (exact) {
                                // In exact mode only the latest held frame at or before timeUs
                                // qualifies, and only when it hits timeUs exactly or
                                // seekToStartFrame holds.
                                bufferIndex == closest && (time == timeUs || seekToStartFrame)
                            } else {
                                val diff = abs(time - timeUs)
                                // Non-exact match within half a frame: at 30 fps and rate 1,
                                // frameDurationUs is 33333, so a frame at 1_000_000 matches timeUs
                                // 1_010_000 (diff 10000 < 16666.5).
                                diff < frameDurationUs * 0.5
                            }

                            // Only the first match in dequeue order is rendered; later matches are
                            // kept or dropped by the next branch.
                            if (!selected && isClosest) {
                                codec?.releaseOutputBuffer(bufferIndex, true)
                                selected = true
                                true
                            } else if (timeUs > time && !(exact && bufferIndex == closest)) {
                                codec?.releaseOutputBuffer(bufferIndex, false)
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
            } catch (e: Error) {
                // Errors are only logged, so the method falls through and reports from whatever
                // flags were already set.
                Logger.d("ObtaLixPlayer", "error: $e")
            } catch (e: Exception) {
                Logger.e("ObtaLixPlayer", "exception: $e", null)
                throw DecodeException("[ObtaLixPlayer] decode exception: $e")
            }
        }
        
        return when {
            released -> -1
            selected -> 1
            else -> 0
        }
    }

    @Throws(ExtractException::class)
    fun extractFrame(): Boolean {
        lock.withLock {
            try {
                if (stopped.get()) return false

                // One non-blocking step: waits at most 1000 µs for an input buffer and skips input
                // entirely once end of stream was queued.
                val inputIndex = if (inputEndReached || (codec == null)) { -1 } else codec?.dequeueInputBuffer(1000) ?: -1
                if (inputIndex >= 0) {
                    val inputBuffer: ByteBuffer? = codec?.getInputBuffer(inputIndex)
                    val sampleSize = extractor.readSampleData(inputBuffer!!, 0)
                    // readSampleData returns a negative size at the end of the track, which is
                    // treated, like an empty sample, as the end of input.
                    if (sampleSize > 0) {
                        // Timestamps are divided by the rate so selectFrame works on playback
                        // time: at rate 2 a sample at 2_000_000 is queued as 1_000_000.
                        val presentationTime = (extractor.sampleTime / playbackRate).toLong()
                        codec?.queueInputBuffer(
                            inputIndex, 0, sampleSize, presentationTime, 0
                        )
                        extractor.advance()
                    } else {
                        codec?.queueInputBuffer(
                            inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                        inputEndReached = true
                    }
                }

                val bufferInfo = MediaCodec.BufferInfo()
                val outputIndex = if (codec == null) { -1 } else codec?.dequeueOutputBuffer(bufferInfo, 1000) ?: -1
                // Negative results, such as try-again or format-change codes, are skipped and
                // leave the map unchanged.
                if (outputIndex >= 0) {
                    bufferTimestamps[outputIndex] = if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 && bufferInfo.size == 0) {
                        -1 // End time marker
                    } else {
                        bufferInfo.presentationTimeUs
                    }
                }
                // True means the step ran, not that a frame was produced; callers check the map to
                // see what arrived.
                return true
            } catch (e: Error) {
                Logger.d("ObtaLixPlayer","error: $e")
                // Errors end the step with false, which makes seek abort; other exceptions
                // propagate as ExtractException.
                return false
            } catch (e: Exception) {
                Logger.w("ObtaLixPlayer", "Exception: $e", null)
                throw ExtractException("[ObtaLixPlayer] extractFrame: $e")
            }
        }
    }

    /**
     * Estimate FPS and duration from the sample timestamps when the track format lacks them.
     */
    fun calculateFpsFromExtractor(path: String) {
        // A separate extractor, so reading every sample here does not move the main extractor's
        // position.
        val extractor = MediaExtractor()

        try {
            // 设置数据源
            when {
                path.startsWith("assets://") -> {
                    val assetPath = path.replace("assets://", "")
                    val fd = AppContextHolder.get().assets.openFd(assetPath)
                    fd.use { extractor.setDataSource(it) }
                }

                path.startsWith("/") -> extractor.setDataSource(path)
                else -> extractor.setDataSource(context, Uri.parse(path), null)
            }

            // 查找视频轨道
            var videoFormat: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                videoFormat = extractor.getTrackFormat(i)
                if (videoFormat.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    extractor.selectTrack(i)
                    break
                }
            }

            // 收集所有帧的 PTS (Presentation Time Stamp)
            val presentationTimesUs = mutableListOf<Long>()
            var sampleTimeUs: Long

            // Walks every sample of the track once, which costs a full pass over the file's sample
            // table.
            while (extractor.sampleTime.also { sampleTimeUs = it } != -1L) {
                presentationTimesUs.add(sampleTimeUs)
                extractor.advance()
            }

            // 计算FPS：优先使用格式中的帧率，否则根据PTS估算
            fps = when {
                videoFormat != null && videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE) -> {
                    videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
                }

                presentationTimesUs.size < 2 -> 0.0
                else -> {
                    // Mean gap between consecutive timestamps: samples at 0, 40000 and 80000 give
                    // gaps of 40000, so fps is 1_000_000 / 40000 = 25.
                    val durations = presentationTimesUs.zipWithNext { current, next -> next - current }
                    val avgDurationUs = durations.average()
                    if (avgDurationUs > 0) 1_000_000.0 / avgDurationUs else 0.0
                }
            }
            
            // 获取时长
            durationUs = if (videoFormat != null && videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                videoFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                // Without a duration key, the last sample's timestamp is used, which is the start
                // of the last frame rather than its end.
                presentationTimesUs.lastOrNull() ?: 0L
            }

        } catch (e: Exception) {
            // Failures are logged and swallowed, so fps and durationUs keep their earlier values.
            Logger.w("video decoder", "[calculateFPSFromMediaExtractor] exception: $e", e)
            e.printStackTrace()
        } finally {
            // 确保释放资源
            extractor.release()
        }
    }

    fun flush() {
        lock.withLock {
            if (stopped.get()) return

            // Codec flush invalidates every held output buffer index, so the map is cleared with
            // it and input may be queued again.
            codec?.flush()
            bufferTimestamps.clear()
            inputEndReached = false
        }
    }

    fun configureCodec(format: MediaFormat?) {
        try {
            // Returns before creating anything when the format or its MIME type is missing.
            val mime = format?.getString(MediaFormat.KEY_MIME) ?: return
            codec = MediaCodec.createDecoderByType(mime)
            if (hdrEnabled) {
                val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION))
                    format.getInteger(MediaFormat.KEY_ROTATION) else 0
                
                val transfer = MediaUtils.getColorTransfer(format)
                
                // In HDR mode the codec decodes into the renderer's own texture, and the renderer
                // tone-maps each frame into the caller's texture at the track's rotated size.
                HdrToSdrRenderer().also { 
                    renderer = it
                    outputTexture = it.createFromAssets(
                        context,
                        texture,
                        Size(width, height),
                        rotation,
                        if (transfer == MediaFormat.COLOR_TRANSFER_HLG) {
                            ColorTransfer.HLG
                        } else {
                            ColorTransfer.ST2084
                        })
                }
                // Each decoded frame arriving on the intermediate texture triggers updateFrame to
                // draw it.
                outputTexture?.setOnFrameAvailableListener { updateFrame(it) }
                // The renderer's context is unbound here; updateFrame makes it current again
                // before each draw.
                renderer?.unbindCurrent()
                codec?.configure(format, Surface(outputTexture), null, 0)
            } else codec?.configure(format, Surface(texture), null, 0)
            codec?.start()
        } catch (e: Exception) {
            Logger.e("VideoDecoder init failed: ${e.message}", e)
            // Without its decoder the player can show nothing, so the failure goes to the caller;
            // what was opened is released here, as the caller never gets a player to release.
            codec?.release()
            extractor.release()
            throw e
        }
    }

    /**
     * Extract video format information from track metadata.
     */
    fun selectVideoTrack(): MediaFormat? {
        // 设置数据源
        when {
            path.startsWith("assets://") -> {
                val assetPath = path.replace("assets://", "")
                val fd = AppContextHolder.get().assets.openFd(assetPath)
                fd.use { extractor.setDataSource(it) }
            }

            path.startsWith("/") -> extractor.setDataSource(path)
            else -> extractor.setDataSource(context, Uri.parse(path), null)
        }

        var videoFormat: MediaFormat? = null
        var videoTrackIndex = -1

        // 查找视频轨道
        for (i in 0 until extractor.trackCount) {
            videoFormat = extractor.getTrackFormat(i)
            val mime: String? = videoFormat.getString(MediaFormat.KEY_MIME)

            if (mime?.startsWith("video/") == true) {
                Logger.d("compare video player", "video mime: $mime, video format: $videoFormat")
                videoTrackIndex = i
                val rotation = if (videoFormat.containsKey(MediaFormat.KEY_ROTATION))
                    videoFormat.getInteger(MediaFormat.KEY_ROTATION) else 0
                // Width and height are swapped for quarter turns: a 1920x1080 track rotated 90
                // gives width 1080 and height 1920.
                width = if (rotation == 90 || rotation == 270) 
                    videoFormat.getInteger(MediaFormat.KEY_HEIGHT) 
                else 
                    videoFormat.getInteger(MediaFormat.KEY_WIDTH)
                height = if (rotation == 90 || rotation == 270) 
                    videoFormat.getInteger(MediaFormat.KEY_WIDTH) 
                else 
                    videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
                
                // Both keys are needed here, otherwise both values come from the sample scan,
                // which overwrites fps and duration.
                if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE) && videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    fps = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
                        .toDouble()
                    durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION)
                } else {
                    calculateFpsFromExtractor(path)
                }

                hdrEnabled = MediaUtils.isHdrFormat(videoFormat)
                break
            }
        }

        // 如果没有找到视频轨道
        if (videoTrackIndex == -1) {
            // The extractor is released here and stopped stays true, so the player does nothing
            // afterwards.
            extractor.release()
            return null
        }

        // Playback-time length of one frame: 30 fps at rate 1 gives 33333 µs, at rate 2 gives
        // 16666 µs; fps must be known before this and before updateFrameCount.
        frameDurationUs = (1 / fps * 1_000_000 / playbackRate).toLong()
        extractor.selectTrack(videoTrackIndex)
        updateFrameCount()
        // Puts reading at the start, on the nearest sync sample at or before 0.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        return videoFormat
    }

    fun hasPendingFrames(): Boolean {
        // Counts the end-of-stream marker too, so it stays true after the last frame until that
        // marker is dropped.
        return lock.withLock { bufferTimestamps.isNotEmpty() }
    }

    fun setRenderEnabled(enabled: Boolean) {
        renderEnabled.set(!enabled)
    }

    fun release() {
        // Set before waiting for the lock, so a seek or selectFrame loop holding the lock sees it
        // on its next check and returns.
        stopped.set(true)
        lock.withLock {
            // The codec is stopped before its resources and textures are freed, and released last.
            codec?.stop()
            bufferTimestamps.clear()
            renderer?.release()
            outputTexture?.release()
            renderer?.let{ renderer = null }
            outputTexture?.let { outputTexture = null }
            extractor.release()
            codec?.release()
            codec = null
        }
    }

    @Throws(DecodeException::class, ExtractException::class)
    fun seek(timeUs: Long): Boolean {
        return lock.withLock {
            if (stopped.get()) return false

            // First try to find the frame in existing buffers
            if (selectFrame(timeUs, true) == 1) return true

            // If not found, flush and seek
            flush()
            // Converts playback time back to file time: at rate 2, timeUs 1_000_000 seeks to
            // 2_000_000 in the file.
            val seekPos: Long = (timeUs * playbackRate).toLong()
            extractor.seekTo(seekPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            // Try multiple times to find the frame
            for (i in 0 until minOf(frameCount, 1000)) {
                for (j in 0..3) {
                    if (stopped.get()) return false
                    if (!extractFrame()) {
                        return false  // Critical failure, abort seek
                    }
                    // Once decoding passes timeUs, the target becomes the newest held frame: with
                    // frames at 990_000 then 1_023_333 for timeUs 1_000_000, the second call
                    // renders 1_023_333 and drops 990_000 unrendered.
                    val targetTime = bufferTimestamps.values.filter { it != -1L }.maxOrNull() ?: timeUs
                    if (selectFrame(maxOf(timeUs, targetTime), true) == 1) return true
                    // End of stream reached without a match, so no further frame can be found.
                    if (bufferTimestamps.containsValue(-1L)) return false
                }
            }

            return false
        }
    }

    /**
     * Set playback rate.
     * Updates frame duration and frame count accordingly.
     */
    fun setPlaybackRate(rate: Float) {
        lock.withLock {
            playbackRate = rate
            // Frames already held keep timestamps scaled by the previous rate; only later samples
            // use the new one.
            frameDurationUs = (1 / fps * 1_000_000 / playbackRate).toLong()
            updateFrameCount()
        }
    }

    fun updateFrameCount() {
        val scaledDurationUs = (durationUs / playbackRate).toLong()
        // Frames in playback time: 10_000_000 µs at rate 1 and 33333 µs per frame gives 300.
        frameCount = (scaledDurationUs / frameDurationUs).toInt()
    }
    
    /**
     * 更新视频帧到 Surface
     */
    private fun updateFrame(texture: SurfaceTexture) {
        // Runs on each new frame of the intermediate texture; EGL failures are only logged, so a
        // failed frame is skipped.
        try {
            //此时texture里面的数据刚刚被MediaCodec填充，现在要取出它并更新
            //送到GPU去进行处理
            renderer?.makeCurrent()
            // Latches the frame the codec just rendered into the intermediate texture so drawFrame
            // can sample it.
            outputTexture?.updateTexImage()
            renderer?.drawFrame()
        } catch (e: Exception) {
            Logger.e("EGL Error: ${e.message}", e)
        }
    }
}
