/*
 * Decodes a file's first video track by feeding samples from a MediaExtractor into a MediaCodec
 * that renders into a texture, and supports frame-accurate seeking. The constructor opens the
 * track, reads size, rate and duration, then configures the codec. SDR output goes straight into a
 * Surface over the given texture. HDR output goes through an HdrToSdrRenderer whose configuration
 * and per-frame drawing run on a dedicated handler thread. extractFrame queues one input sample
 * and parks at most one decoded buffer index in pendingOutputs; decodeFrame later renders the
 * buffer matching a target time and discards stale ones, while stopDecoder and restartDecoder tear
 * down and rebuild the codec from the saved format.
 */
package app.audio2

import app.log.Logger
import app.media.LockUtils
import app.media.MediaUtils
import render.egl.ColorTransfer
import render.egl.HdrToSdrRenderer
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import video.player.VideoPlayerPlugin
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.min

class VideoDecoder(private val context: Context,
                   private val path: String,
                   private val inputTexture: SurfaceTexture) {

    private val tag = "PfVideoDecoder"

    /**
     * Each dequeue waits at most 1 ms, so extractFrame does not block long when the codec has no
     * free input or ready output.
     */
    private val timeoutUs = 1_000L
    private val extractor = MediaExtractor()
    private var codec: MediaCodec? = null
    var frameRate: Double = 0.0
        private set
    var frameIntervalUs: Long = 0
        private set
    var videoWidth = 0
        private set
    var videoHeight = 0
        private set
    var durationUs: Long = 0
        private set
    private var totalFrames = 0
    private var isHDR: Boolean = false
    /**
     * Starts true and becomes false only once a video track was found and the codec set up, so an
     * instance without a video track behaves as released and every guarded method returns early.
     */
    private val released = AtomicBoolean(true)
    private val playing = AtomicBoolean(true)
    /**
     * Guards the codec; every multi-lock call in this class lists bufferLock before decoderLock.
     */
    private val decoderLock = ReentrantLock()
    /**
     * Guards pendingOutputs, which extractFrame fills and decodeFrame, flushDecoder, stopDecoder
     * and release3 drain.
     */
    private val bufferLock = ReentrantLock()
    /**
     * Maps a dequeued output buffer index to its presentation time in microseconds, or -1 for the
     * end-of-stream buffer; each index is held until it is released to the codec or cleared on
     * flush or stop.
     */
    private val pendingOutputs = mutableMapOf<Int, Long>()
    /**
     * Set only once the codec has been configured and started on the HDR path's frame thread;
     * extractFrame and flushDecoder refuse to touch an HDR codec before then.
     */
    private val configured = AtomicBoolean(false)
    /**
     * Upper bound on seek batches, so a seek feeds at most 1000 × 4 = 4000 samples.
     */
    private val maxBatchCount = 1000
    /**
     * Samples queued per seek batch before decodeFrame checks the outputs again.
     */
    private val batchSize = 4
    /**
     * True between stopDecoder and the next restartDecoder; extraction and flushing are skipped
     * meanwhile.
     */
    private val needsRestart = AtomicBoolean(false)
    /**
     * Reused for every output dequeue and read only right after dequeueOutputBuffer while the
     * locks are held.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    /**
     * Track format kept so restartDecoder can rebuild the codec after stopDecoder.
     */
    private var mFormat: MediaFormat? = null
    private var mHDR2SDRTransfer: HdrToSdrRenderer? = null
    private var outputSurface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var frameThread: HandlerThread? = null
    private var frameHandler: Handler? = null

    init {
        // The track must be opened first because it sets isHDR, which decides whether
        // initFrameThread creates the handler thread and which path initDecoder takes.
        mFormat = openVideoTrack()
        initFrameThread()
        mFormat?.let {
            initDecoder(it)
            // Reached only when a video track exists; if initDecoder throws, the constructor fails
            // and released stays true.
            released.set(false)
        }
    }

    /**
     * Builds the HDR setup that runs on frameHandler's thread. The renderer gets the display size
     * computed in openVideoTrack (already swapped for 90/270 rotation) plus the rotation. Its
     * SurfaceTexture becomes the codec's output, and frame callbacks arrive on that same thread,
     * so configuration and drawing share one thread.
     */
    private fun createConfigureTask(mediaFormat: MediaFormat): Runnable {
        return Runnable {
            val rotation = if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                mediaFormat.getInteger(MediaFormat.KEY_ROTATION)
            } else {
                0
            }

            // always treat unknown transfer as ST2084
            val transfer = MediaUtils.getColorTransfer(mediaFormat)
            mHDR2SDRTransfer = HdrToSdrRenderer()
            surfaceTexture = mHDR2SDRTransfer?.createFromAssets(context, inputTexture, Size(videoWidth, videoHeight), rotation,
                if (transfer == MediaFormat.COLOR_TRANSFER_HLG) { ColorTransfer.HLG } else { ColorTransfer.ST2084 })
            surfaceTexture?.setOnFrameAvailableListener({ onFrameAvailable(it) }, frameHandler)
            outputSurface = Surface(surfaceTexture)
            codec?.configure(mediaFormat, outputSurface, null, 0)
            codec?.start()
            // Only after this do extractFrame and flushDecoder proceed for HDR video.
            configured.set(true)
        }
    }

    /**
     * Runs on the frame thread for each decoded HDR frame: binds the renderer's context, latches
     * the newest image into the surfaceTexture field and draws it through the HDR-to-SDR
     * conversion. Errors are logged rather than propagated.
     */
    private fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        try {
            // Skips drawing once release3 has set released, since the renderer may already be
            // freed.
            if (!released.get()) {
                mHDR2SDRTransfer?.makeCurrent()
                this.surfaceTexture?.updateTexImage()
                mHDR2SDRTransfer?.drawFrame()
            }
        } catch (e: Exception) {
            Logger.exception("EGL Error: ${e.message}", e)
        }
    }

    /**
     * Creates the codec for the track's MIME type and configures it on the path chosen by isHDR;
     * called from the constructor and from restartDecoder. On any failure it frees the surface,
     * codec and renderer and rethrows through toDecoderException, leaving codec null.
     */
    private fun initDecoder(mediaFormat: MediaFormat?) {
        if (mediaFormat == null || inputTexture == null) {
            Logger.d(tag, "initDecoder: mediaFormat or texture is null")
            throw IllegalArgumentException("mediaFormat or texture is null")
        }

        try {
            // ensure MIME is set
            val mime = mediaFormat.getString(MediaFormat.KEY_MIME)
            if (mime.isNullOrEmpty()) {
                throw IllegalArgumentException("MIME type is null")
            }
            // create decoder
            codec = MediaCodec.createDecoderByType(mime)
            // configure decoder
            if (isHDR) {
                // Configuration is deferred to the frame thread, so the codec is created but not
                // yet started when this returns; configured signals when it is.
                frameHandler?.post(createConfigureTask(mediaFormat))
            } else {
                // SDR frames are rendered by the codec directly into the caller's texture.
                outputSurface = Surface(inputTexture)
                Logger.d(tag, "initDecoder: configuring decoder with format=$mediaFormat, isHDR=$isHDR, surface=$outputSurface")
                codec?.configure(mediaFormat, outputSurface, null, 0)
                codec?.start()
                Logger.d(tag, "initDecoder: decoder started successfully")
            }
        } catch (e: Exception) {
            Logger.d(tag, "initDecoder failed. mediaFormat: $mediaFormat, isHDR: $isHDR, surface=$outputSurface, e: $e")
            try {
                outputSurface?.release()
            } catch (e: Exception) {
                Logger.d(tag, "Exception during surface.release(): $e")
            }
            try {
                codec?.release()
            } catch (e: Exception) {
                Logger.d(tag, "Exception during decoder.release(): $e")
            }
            codec = null
            try {
                mHDR2SDRTransfer?.release()
            } catch (e: Exception) {
                Logger.d(tag, "Exception during mHDR2SDRTransfer.release(): $e")
            }
            mHDR2SDRTransfer = null
            throw toDecoderException(e)
        }
    }

    /*
    * @return mediaFormat is null if no video track is found
    *         mediaFormat is the format of the video track if found
    */
    private fun openVideoTrack(): MediaFormat? {
        var mediaFormat: MediaFormat? = null

        // obtain mediaFormat and set data source for MediaExtractor
        if (path.startsWith("assets://")) {
            val assetKey = path.replace("assets://", "")
            val afd: AssetFileDescriptor? = VideoPlayerPlugin.context?.assets?.openFd(assetKey)
            // If the asset descriptor is null, no data source is set.
            if (afd != null) {
                afd.use { extractor.setDataSource(it) }
            }
        } else if (path.startsWith("/")) {
            extractor.setDataSource(path)
        } else {
            extractor.setDataSource(context, Uri.parse(path), null)
        }

        // select video format
        var videoTrackIndex = -1
        // Picks the first track whose MIME type starts with "video/"; later video tracks are
        // ignored.
        for (i in 0 until extractor.trackCount) {
            mediaFormat = extractor.getTrackFormat(i)
            val mime = mediaFormat.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) {
                videoTrackIndex = i
                Logger.d(tag, "video mime: $mime, video format: $mediaFormat")
                break
            }
        }
        // With no video track the extractor is released here, and null tells the constructor to
        // skip decoder setup.
        if (videoTrackIndex == -1) {
            extractor.release()
            return null
        }

        // set video width, height and framerate
        mediaFormat?.let {
            val rotation = if (it.containsKey(MediaFormat.KEY_ROTATION)) it.getInteger(MediaFormat.KEY_ROTATION) else 0
            // Width and height are swapped for 90° and 270° rotation so they describe the
            // displayed frame, e.g. a 1920×1080 track with rotation 90 gives videoWidth 1080 and
            // videoHeight 1920.
            videoWidth = if (rotation == 90 || rotation == 270) it.getInteger(MediaFormat.KEY_HEIGHT) else it.getInteger(MediaFormat.KEY_WIDTH)
            videoHeight = if (rotation == 90 || rotation == 270) it.getInteger(MediaFormat.KEY_WIDTH) else it.getInteger(MediaFormat.KEY_HEIGHT)

            // Both keys must be present; if either is missing, calculateFpsFromExtractor derives
            // both values by scanning the samples.
            if (it.containsKey(MediaFormat.KEY_FRAME_RATE) && it.containsKey(MediaFormat.KEY_DURATION)) {
                frameRate = it.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
                durationUs = it.getLong(MediaFormat.KEY_DURATION)
            } else {
                calculateFpsFromExtractor(path)
            }

            // Detect if this is HDR Video by checking format
            isHDR = MediaUtils.isHdrFormat(it)
        }

        // At 30 fps this is 1/30 × 1,000,000 = 33,333 µs after truncation; a frameRate of 0 makes
        // the division infinite, which converts to Long.MAX_VALUE.
        frameIntervalUs = (1.0 / frameRate * 1_000_000).toLong()
        extractor.selectTrack(videoTrackIndex)
        // Must follow the assignments of frameIntervalUs and durationUs, which it divides.
        computeTotalFrames()
        // Rewinds to the sync sample at or before time 0 so decoding starts from the beginning.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return mediaFormat
    }

    /**
     * Called after openVideoTrack, so isHDR is already known; SDR video gets no thread and
     * frameHandler stays null.
     */
    private fun initFrameThread() {
        // init frame thread if HDR Video
        if (isHDR && frameThread == null) {
            // create frame listening thread and handler
            frameThread = HandlerThread("FrameAvailableThread").apply {
                start()
            }
            frameHandler = Handler(frameThread!!.looper)
        }
    }

    /**
     * True while decoded buffers are waiting for decodeFrame to render or drop them.
     */
    fun hasPendingOutputs(): Boolean {
        return pendingOutputs.isNotEmpty()
    }

    fun setPlaying(value: Boolean) {
        // Rebuilds the codec first if stopDecoder left it torn down.
        restartDecoder()
        playing.set(!value)
    }

    /**
     * Marks released first so onFrameAvailable, seekTo, extractFrame and decodeFrame stop before
     * resources go away, then quits the frame thread and frees the codec, extractor, renderer and
     * surfaces under both locks.
     */
    fun release3() {
        released.set(true)
        frameThread?.quitSafely()
        LockUtils.withLocks(listOf(bufferLock, decoderLock), tag = "VideoDecoderRelease") {
            try {
                codec?.stop()
                pendingOutputs.clear()
                extractor.release()
                codec?.release()
                codec = null
                configured.set(false)
                mHDR2SDRTransfer?.release()
                surfaceTexture?.setOnFrameAvailableListener(null)
                surfaceTexture?.release()
                outputSurface?.release()
                outputSurface = null
                mHDR2SDRTransfer = null
                surfaceTexture = null
            } catch (exception: Exception) {
                Logger.error(tag, "release exception: $exception", exception)
            }
        }
        // Drops any configuration or frame callbacks still queued on the handler.
        frameHandler?.removeCallbacksAndMessages(null)
        mHDR2SDRTransfer?.unbindCurrent()
    }

    /**
     * First checks whether an already decoded buffer matches timeUs. Otherwise it flushes, rewinds
     * the extractor to the previous sync sample and decodes forward in batches of four samples. It
     * stops when decodeFrame reports the target (1), end of stream (-1), or the batch limit is
     * reached.
     */
    fun seekTo(timeUs: Long) {
        if (needsRestart.get()) {
            restartDecoder()
        }
        val pCode = decodeFrame(timeUs)
        // A buffered hit avoids the flush and re-seek entirely.
        if (pCode == 1) return
        // Flushing invalidates every held output index, so pendingOutputs is emptied with it
        // before feeding from the new position.
        flushDecoder()
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var attempts = 0
        var needed = false
        // The limit is min(totalFrames, 1000) batches: a 10 s clip at 30 fps has 10,000,000 /
        // 33,333 = 300 frames, so at most 300 batches, i.e. 1,200 samples.
        while (!needed && attempts < min(totalFrames, maxBatchCount)) {
            for (batchIndex in 0 until batchSize) {
                if (released.get()) return
                // Samples at or past the duration are not queued; once the extractor runs out,
                // sampleTime is -1, so extractFrame still runs and queues end of stream.
                if (extractor.sampleTime >= durationUs) continue
                val success = extractFrame()
                // Any failure, including a stopped or not yet configured codec, aborts the seek
                // without rendering.
                if (!success) {
                    Logger.warn(tag, "Seek failed: extractFrame() returned false, attempts=$attempts, batchIndex=$batchIndex, target=$timeUs")
                    return
                }
            }
            val code = decodeFrame(timeUs)
            // End of stream was reached, so no later frame can match.
            if (code == -1) break
            needed = (code == 1)
            attempts++
        }
    }

    /**
     * Does nothing unless stopDecoder ran; rebuilds the codec from mFormat under both locks and
     * logs instead of throwing if that fails. For HDR video the codec is usable only after the
     * posted configuration task has run.
     */
    private fun restartDecoder() {
        if (!needsRestart.get()) return
        LockUtils.withLocks(listOf(bufferLock, decoderLock), tag = "VideoDecoderReStartDecoder") {
            try {
                // Cleared before initDecoder, so a failed rebuild is not retried by later calls.
                needsRestart.set(false)
                initDecoder(mFormat)
            } catch (exception: Exception) {
                Logger.error(tag, "re-start decoder exception: $exception", exception)
            }
        }
    }

    /**
     * Tears down the codec, renderer and surfaces but keeps the extractor and format; needsRestart
     * makes the next seekTo or setPlaying rebuild the codec.
     */
    fun stopDecoder() {
        LockUtils.withLocks(listOf(bufferLock, decoderLock), tag = "VideoDecoderStopDecoder") {
            try {
                needsRestart.set(true)
                configured.set(false)
                mHDR2SDRTransfer?.release()
                mHDR2SDRTransfer = null
                codec?.stop()
                // Held output indices belong to the stopped codec and are dropped with it.
                pendingOutputs.clear()
                codec?.release()
                codec = null
                outputSurface?.release()
                outputSurface = null
                surfaceTexture?.setOnFrameAvailableListener(null)
                surfaceTexture?.release()
                surfaceTexture = null
            } catch (exception: Exception) {
                Logger.error(tag, "stop decoder exception: $exception", exception)
            }
        }
    }

    private fun computeTotalFrames() {
        // Estimated frame count that bounds seek batches, e.g. 10,000,000 µs / 33,333 µs = 300.
        totalFrames = (durationUs / frameIntervalUs).toInt()
    }

    /**
     * Walks the decoded buffers held in pendingOutputs and returns -1 if the end-of-stream buffer
     * was consumed for a target at or past the duration. It returns 1 if a buffer within half a
     * frame of targetTimeUs was rendered, and 0 otherwise.
     */
    internal fun decodeFrame(targetTimeUs: Long): Int {
        var findTarget = false
        var posEOS = false
        LockUtils.withLocks(listOf(bufferLock), tag = "VideoDecoderDecodeFrame") {
            try {
                val iterator = pendingOutputs.iterator()
                while (iterator.hasNext()) {
                    if (released.get()) return@withLocks
                    val entry = iterator.next()
                    val index = entry.key
                    val timestamp = entry.value

                    // -1 marks the end-of-stream output buffer
                    if (targetTimeUs >= durationUs && timestamp == -1L) {
                        codec?.releaseOutputBuffer(index, true)
                        iterator.remove()
                        posEOS = true
                        continue
                    }

                    // Half-frame tolerance: at 30 fps a target of 1,000,000 µs matches a buffer at
                    // 1,016,000 µs (16,000 < 16,666.5); only the first match is rendered.
                    if (!findTarget && abs(timestamp - targetTimeUs) < frameIntervalUs * 0.5) {
                        codec?.releaseOutputBuffer(index, true)
                        iterator.remove()
                        findTarget = true
                        continue
                    }

                    // Buffers before the target, or later than the extractor's next sample, are
                    // released without rendering so the codec can reuse them; all other buffers
                    // stay for a later call.
                    if ((timestamp != -1L && targetTimeUs > timestamp)
                        || (extractor.sampleTime != -1L && extractor.sampleTime < timestamp)
                    ) {
                        codec?.releaseOutputBuffer(index, false)
                        iterator.remove()
                    }
                }
            } catch (exception: Error) {
                Logger.error(tag, "decode error: $exception", exception)
            } catch (exception: Exception) {
                Logger.error(tag, "decode exception: $exception", exception)
            }
        }
        // End of stream takes precedence over a found target.
        return if (posEOS) -1 else if (findTarget) 1 else 0
    }

    /**
     * One decoding step: queues at most one sample as input and records at most one output buffer,
     * waiting up to timeoutUs for each. Returns false without touching the codec when released,
     * stopped, or an HDR codec is not yet configured, and also when the codec throws.
     */
    internal fun extractFrame(): Boolean {
        var success = false
        if (released.get() || needsRestart.get()) return false
        if (isHDR && !configured.get()) return false
        LockUtils.withLocks(listOf(bufferLock, decoderLock), tag = "VideoDecoderExtractFrame") {
            try {
                val inputIndex = codec?.dequeueInputBuffer(timeoutUs)
                if (inputIndex != null && inputIndex >= 0) {
                    val buffer = codec?.getInputBuffer(inputIndex)!!
                    val sampleSize = extractor.readSampleData(buffer, 0)
                    // A size of zero or less means the track is exhausted, which is passed to the
                    // codec as end of stream.
                    if (sampleSize > 0) {
                        codec?.queueInputBuffer(inputIndex, 0,
                            sampleSize, extractor.sampleTime, 0)
                        // Advancing only after a successful queue means no sample is skipped when
                        // no input buffer was free.
                        extractor.advance()
                    } else {
                        codec?.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    }
                }
                val outputIndex = codec?.dequeueOutputBuffer(bufferInfo, timeoutUs)
                // Negative results such as try-again are ignored; a valid buffer is not released
                // here but left for decodeFrame.
                if (outputIndex != null && outputIndex >= 0) {
                    // Only a flags value of exactly end-of-stream is stored as -1.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        pendingOutputs[outputIndex] = -1L
                    } else {
                        pendingOutputs[outputIndex] = bufferInfo.presentationTimeUs
                    }
                }
                success = true
            } catch (exception: Error) {
                Logger.error(tag, "extract error: $exception", exception)
            } catch (exception: Exception) {
                Logger.error(tag, "extract exception: $exception", exception)
            }
        }
        return success
    }

    /**
     * Fallback when the format lacks frame rate or duration: scans every sample time with a
     * separate extractor so the main extractor's position is untouched, then prefers format values
     * and otherwise derives them from the timestamps. Errors are logged and leave the fields as
     * they were.
     */
    private fun calculateFpsFromExtractor(sourcePath: String) {
        // Create local MediaExtractor for FPS calculation
        val fpsExtractor = MediaExtractor()

        try {
            if (sourcePath.startsWith("assets://")) {
                val assetKey = sourcePath.replace("assets://", "")
                val afd: AssetFileDescriptor? = VideoPlayerPlugin.context.assets?.openFd(assetKey)
                if (afd != null) {
                    afd.use { fpsExtractor.setDataSource(it) }
                }
            } else if (sourcePath.startsWith("/")) {
                fpsExtractor.setDataSource(sourcePath)
            } else {
                fpsExtractor.setDataSource(context, Uri.parse(sourcePath), null)
            }
            // find video track
            var videoFormat: MediaFormat? = null
            // If no track is video, videoFormat ends as the last track's format and no track is
            // selected.
            for (i in 0 until fpsExtractor.trackCount) {
                val format = fpsExtractor.getTrackFormat(i)
                videoFormat = format
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/") == true) {
                    fpsExtractor.selectTrack(i)
                    break
                }
            }

            // collect timestamps via MediaExtractor
            val timestamps = mutableListOf<Long>()
            while (true) {
                val timestamp = fpsExtractor.sampleTime
                // sampleTime is -1 once no samples remain.
                if (timestamp == -1L) break
                timestamps.add(timestamp)
                fpsExtractor.advance()
            }

            // retrieve fps from mediaformat or from timestamps
            val fps = if (videoFormat?.containsKey(MediaFormat.KEY_FRAME_RATE) == true) {
                videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
            } else {
                if (timestamps.size < 2) {
                    0.0
                } else {
                    // Mean gap between consecutive sample times, e.g. 0, 40,000 and 80,000 µs give
                    // 40,000 µs and 25 fps.
                    val intervals = timestamps.zipWithNext { a, b -> b - a }
                    val avgInterval = intervals.average()
                    if (avgInterval > 0) 1_000_000.0 / avgInterval.toDouble() else 0.0
                }
            }
            this.frameRate = fps
            // retrieve duration from mediaformat or from timestamps
            val duration = if (videoFormat?.containsKey(MediaFormat.KEY_DURATION) == true) {
                videoFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                // Without a duration key, the last sample's start time is used, which leaves out
                // that frame's own length.
                timestamps.lastOrNull() ?: 0L
            }

            this.durationUs = duration
        } catch (exception: Exception) {
            Logger.error(tag, "[calculateFPSFromMediaExtractor] exception: $exception", exception)
            exception.printStackTrace()
        } finally {
            fpsExtractor.release()
        }
    }

    /**
     * A codec that reports it lacks resources (or was reclaimed) becomes ErrorCodeException with
     * the codec's error code; any other failure becomes a plain DecoderException.
     */
    private fun toDecoderException(e: Exception): DecoderException {
        // An exception already of this type is returned unchanged.
        if (e is DecoderException) return e
        // Transient codec errors are also reported with their code.
        if (e is MediaCodec.CodecException && (e.isTransient || e.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE ||
                e.errorCode == MediaCodec.CodecException.ERROR_RECLAIMED)
        ) {
            return ErrorCodeException(e.errorCode, "video decoder resource exhausted: ${e.diagnosticInfo}", e)
        }
        return DecoderException("video decoder init failed: $e", e)
    }

    /**
     * Skipped while released, stopped, or before HDR configuration, when there is no started codec
     * to flush.
     */
    private fun flushDecoder() {
        if (released.get()) return
        if (needsRestart.get()) return
        if (isHDR && !configured.get()) return
        LockUtils.withLocks(listOf(bufferLock, decoderLock)) {
            codec?.flush()
            // A flush hands every output buffer back to the codec, so the stored indices are no
            // longer valid.
            pendingOutputs.clear()
        }
    }
}
