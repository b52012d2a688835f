/*
 * Runs one export at a time, synchronously on the thread that calls export. cancel and isFinished
 * may come from other threads through the atomic flags, and progress is posted to the main looper.
 * The main loop takes turns: it feeds the decoder, renders each decoded frame into the encoder's
 * surface once for every output time it covers, and drains the encoder into the muxer. Audio
 * samples are copied after the video loop ends. The finally block always releases every resource
 * and deletes the file unless the export completed.
 */
package app.render2

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLExt
import android.os.Handler
import android.os.Looper
import app.log.Logger
import app.media.MediaUtils
import io.flutter.plugin.common.EventChannel
import render.egl.ColorTransfer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Trims [startUs, endUs] of a video into an H.264 MP4: MediaExtractor -> decoder ->
 * CodecOutputSurface (color transfer, optional HDR to SDR) -> EglWindowSurface on the encoder's
 * input Surface -> encoder -> MediaMuxer. The audio track is copied as it is unless removed.
 * Progress goes to the event sink as {"exportProgress": 0..1}.
 */
class VideoExporter {
    private val tag = "PfVideoExporter"
    /**
     * Dequeue timeout, in microseconds (10 ms).
     */
    private val timeoutUs = 10_000L
    /**
     * Reset at the start of each export, so a cancel before export has no effect. It is checked
     * once per loop pass and on each audio sample.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * True while idle. It is false from the start of export until the finally block ends.
     */
    private val finished = AtomicBoolean(true)
    private var eventSink: EventChannel.EventSink? = null

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun cancel() {
        cancelled.set(true)
    }

    fun isFinished(): Boolean = finished.get()

    /**
     * Output size: the long side is brought down to maxResolution, then the short side up to
     * minResolution. Output frame rate: the source's, held to at most targetFps and at least
     * minFps (frames dropped or repeated on a fixed grid). Throws ErrorCodeException when a codec
     * lacks resources, SurfaceException when the codecs or EGL cannot be set up, and
     * ExportException for a source without video, a timeout or a cancel; a failed export leaves
     * no output file.
     */
    @Throws(ExportException::class, SurfaceException::class)
    fun export(
        context: Context,
        source: String,
        outputPath: String,
        startUs: Double,
        endUs: Double,
        targetFps: Int? = null,
        minFps: Int? = null,
        targetBitrate: Int? = null,
        maxResolution: Int? = null,
        minResolution: Int? = null,
        decodeTimeoutSec: Int? = null,
        decodeOpenGLTimeoutSec: Int? = null,
        removeAudio: Boolean = false,
        forceSdr: Boolean = true,
    ) {
        cancelled.set(false)
        finished.set(false)
        // The microsecond bounds arrive as Double and are truncated toward zero.
        val start = startUs.toLong()
        val end = endUs.toLong()
        val extractor = MediaExtractor()
        var audioExtractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var window: EglWindowSurface? = null
        var output: CodecOutputSurface? = null
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        var ok = false
        try {
            MediaUtils.setExtractorDataSource(context, source, extractor)
            val videoTrack = findTrack(extractor, "video/")
                ?: throw ExportException("no video track in $source")
            val format = extractor.getTrackFormat(videoTrack)
            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            val height = format.getInteger(MediaFormat.KEY_HEIGHT)
            val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
            // A source without a frame-rate key is treated as 30 fps.
            val sourceFps = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
            // A 60 fps source with targetFps 30 gives 30, and a 15 fps source with minFps 30 gives
            // 30. Otherwise the result is null: source timestamps are kept and no grid is used.
            // The targetFps check comes first.
            val outFps = when {
                targetFps != null && sourceFps > targetFps -> targetFps
                minFps != null && sourceFps < minFps -> minFps
                else -> null
            }
            val (outWidth, outHeight) = outputSize(width, height, maxResolution, minResolution)
            val fps = outFps ?: sourceFps
            // Conversion happens only when forceSdr is set and the source is HDR. Otherwise input
            // and output are both LINEAR, so no tone mapping is applied.
            val hdrToSdr = forceSdr && MediaUtils.isHdrFormat(format)
            val inputTransfer = when {
                !hdrToSdr -> ColorTransfer.LINEAR
                MediaUtils.getColorTransfer(format) == MediaFormat.COLOR_TRANSFER_HLG -> ColorTransfer.HLG
                else -> ColorTransfer.ST2084
            }
            val outputTransfer = if (hdrToSdr) ColorTransfer.GAMMA_2_2 else ColorTransfer.LINEAR

            try {
                val encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    // The default bitrate for 1280x720 at 30 fps is 1280*720*30*0.15 = 4,147,200
                    // bit/s.
                    setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate ?: (outWidth * outHeight * fps * 0.15).roundToInt())
                    setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                    // One key frame per second.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                window = EglWindowSurface(encoder.createInputSurface())
                // The encoder window's EGL context is made current before CodecOutputSurface is
                // created and before any frame is drawn, so GL work on this thread runs in that
                // context.
                window.makeCurrent()
                encoder.start()
                output = CodecOutputSurface(width, height)
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                // The decoder renders to output.surface rather than to byte buffers. A frame
                // reaches GL only through releaseOutputBuffer(index, true).
                decoder.configure(format, output.surface, null, 0)
                decoder.start()
                muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // Rotation is stored only as a muxer hint. The frames keep the source orientation,
                // and outWidth and outHeight come from the unrotated size.
                muxer.setOrientationHint(rotation)
            } catch (e: MediaCodec.CodecException) {
                // Transient, insufficient-resource and reclaimed codec errors keep their error
                // code as ErrorCodeException. Any other setup failure becomes SurfaceException.
                if (e.isTransient || e.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE ||
                    e.errorCode == MediaCodec.CodecException.ERROR_RECLAIMED
                ) {
                    throw ErrorCodeException(e.errorCode, "codec resource exhausted: ${e.diagnosticInfo}", e)
                }
                throw SurfaceException("export init failed: $e", e)
            } catch (e: Exception) {
                throw SurfaceException("export init failed: $e", e)
            }

            var audioFormat: MediaFormat? = null
            if (!removeAudio) {
                // A second extractor keeps the audio read position apart from the video extractor.
                // It is not read until the video loop has finished.
                audioExtractor = MediaExtractor().also { MediaUtils.setExtractorDataSource(context, source, it) }
                findTrack(audioExtractor, "audio/")?.let {
                    audioFormat = audioExtractor.getTrackFormat(it)
                    audioExtractor.selectTrack(it)
                    // Seeking to the previous sync sample can land before start. copyAudio skips
                    // those earlier samples.
                    audioExtractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                }
            }

            extractor.selectTrack(videoTrack)
            // Decoding starts at the sync frame at or before start. Frames before start are
            // decoded but dropped by the range check below.
            extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val info = MediaCodec.BufferInfo()
            val decodeTimeoutNs = (decodeTimeoutSec ?: 10) * 1_000_000_000L
            val glTimeoutMs = (decodeOpenGLTimeoutSec ?: 2) * 1000L
            // With outFps 30 the grid is 33,333 us, and slots are counted from 0 in output time.
            val gridUs = outFps?.let { 1_000_000L / it }
            var nextGridUs = 0L
            var muxerVideoTrack = -1
            var muxerAudioTrack = -1
            var inputDone = false
            var decodeDone = false
            var encodeDone = false
            // Updated on every decoder and encoder output. The timeout checks measure from here.
            var lastOutputNs = System.nanoTime()
            var lastPercent = -1

            while (!encodeDone) {
                if (cancelled.get()) throw ExportException("export cancelled")
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(timeoutUs)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        val time = extractor.sampleTime
                        // End of stream is sent at the end of the file or at the first sample past
                        // end. That sample is not queued.
                        if (size < 0 || time > end) {
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, time, 0)
                            extractor.advance()
                        }
                    }
                }
                if (!decodeDone) {
                    val index = decoder.dequeueOutputBuffer(info, timeoutUs)
                    if (index >= 0) {
                        lastOutputNs = System.nanoTime()
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val relative = info.presentationTimeUs - start
                        val inRange = info.size > 0 && relative >= 0 && info.presentationTimeUs <= end
                        // Each output time this frame stands for: its own, or the grid slots it covers.
                        val times = mutableListOf<Long>()
                        if (inRange && gridUs == null) times.add(relative)
                        // Each grid slot at or before this frame is filled with this frame. With a
                        // 15 fps source on a 30 fps grid, the frame at 66,666 takes slots 33,333
                        // and 66,666, so it is repeated. With a 60 fps source, the frame at 16,666
                        // finds no open slot and is dropped.
                        while (inRange && gridUs != null && nextGridUs <= relative) {
                            times.add(nextGridUs)
                            nextGridUs += gridUs
                        }
                        // Only frames that fill an output time are rendered to the surface. The
                        // rest are released without reaching GL.
                        decoder.releaseOutputBuffer(index, times.isNotEmpty())
                        if (times.isNotEmpty()) {
                            // The frame must arrive on the texture before it is drawn. Otherwise
                            // the last texture contents would be encoded.
                            if (!output.awaitFrame(glTimeoutMs)) {
                                throw ExportException("no decoded frame reached the GL texture in $glTimeoutMs ms")
                            }
                            for (time in times) {
                                output.drawFrame(inputTransfer, false, outputTransfer)
                                // Each copy gets its own presentation time: microseconds relative
                                // to start, multiplied by 1000 for the nanoseconds EGL expects.
                                EGLExt.eglPresentationTimeANDROID(window.display, window.eglSurface, time * 1000)
                                window.swapBuffers()
                            }
                            // From start 0, end 10 s and relative 2.5 s, the percent is 25. It is
                            // posted only when it changes, and max(1, ...) guards against an empty
                            // range.
                            val percent = (100 * relative / max(1L, end - start)).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                postProgress(min(1.0, percent / 100.0))
                            }
                        }
                        if (eos) {
                            // For a surface encoder, end of input is signalled here. The encoder
                            // then emits its own end-of-stream flag, which ends the outer loop.
                            encoder.signalEndOfInputStream()
                            decodeDone = true
                        }
                    } else if (System.nanoTime() - lastOutputNs > decodeTimeoutNs) {
                        throw ExportException("decoder gave no output in ${decodeTimeoutSec ?: 10} s")
                    }
                } else if (System.nanoTime() - lastOutputNs > decodeTimeoutNs) {
                    throw ExportException("encoder gave no output in ${decodeTimeoutSec ?: 10} s")
                }
                // Drain what the encoder has ready; the muxer starts with the first output format.
                while (true) {
                    // While decoding, the drain does not block, so the loop keeps feeding the
                    // decoder. After that it waits up to 10 ms per dequeue for the final output.
                    val index = encoder.dequeueOutputBuffer(info, if (decodeDone) timeoutUs else 0L)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The audio track is added at the same moment, because the muxer takes no
                        // new tracks after start.
                        muxerVideoTrack = muxer.addTrack(encoder.outputFormat)
                        audioFormat?.let { muxerAudioTrack = muxer.addTrack(it) }
                        muxer.start()
                        muxerStarted = true
                    } else if (index >= 0) {
                        lastOutputNs = System.nanoTime()
                        val data = encoder.getOutputBuffer(index)!!
                        // Codec-config buffers are skipped here; the output format passed to
                        // addTrack carries that data. Samples that arrive before the muxer starts
                        // are dropped.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && muxerStarted) {
                            muxer.writeSampleData(muxerVideoTrack, data, info)
                        }
                        encoder.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            encodeDone = true
                            break
                        }
                    } else {
                        break
                    }
                }
            }
            if (!muxerStarted) throw ExportException("the encoder produced no output")
            // Audio is written in one pass after every video sample, and only if an audio track
            // was added to the muxer.
            if (muxerAudioTrack >= 0) copyAudio(audioExtractor!!, audioFormat!!, muxer, muxerAudioTrack, start, end)
            if (cancelled.get()) throw ExportException("export cancelled")
            postProgress(1.0)
            ok = true
        } finally {
            // Codecs are released before their surfaces. The muxer is stopped only if it started.
            // Each step runs in its own try, so one failure does not skip the rest.
            val steps = listOf<() -> Unit>(
                { decoder?.stop() }, { decoder?.release() },
                { encoder?.stop() }, { encoder?.release() },
                { output?.release() }, { window?.release() },
                { if (muxerStarted) muxer?.stop() }, { muxer?.release() },
                { extractor.release() }, { audioExtractor?.release() },
            )
            for (step in steps) {
                try {
                    step()
                } catch (e: Exception) {
                    Logger.warn(tag, "release: $e")
                }
            }
            // Any failure, including a cancel, removes the partly written file.
            if (!ok) File(outputPath).delete()
            finished.set(true)
        }
    }

    private fun findTrack(extractor: MediaExtractor, prefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            // Returns the first track whose MIME type starts with prefix, or null if none does.
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        }

    /** Even sizes; the long side at most maxResolution, then the short side at least minResolution. */
    private fun outputSize(width: Int, height: Int, maxResolution: Int?, minResolution: Int?): Pair<Int, Int> {
        var scale = 1.0
        val longSide = max(width, height)
        val shortSide = min(width, height)
        // For 3840x2160 with maxResolution 1920, scale is 0.5, giving 1920x1080. If minResolution
        // is 1440, the short side of 1080 falls below it, so scale becomes 1440/2160 and the
        // result is 2560x1440: the minimum wins over the cap.
        if (maxResolution != null && longSide > maxResolution) scale = maxResolution.toDouble() / longSide
        if (minResolution != null && shortSide * scale < minResolution) scale = minResolution.toDouble() / shortSide
        // Rounds to the nearest even number, and to at least 2: 1080.6 gives 1080.
        fun even(v: Double) = max(2, (v / 2).roundToInt() * 2)
        return Pair(even(width * scale), even(height * scale))
    }

    /** Copies the audio samples of [start, end] unchanged, shifted to start at 0. */
    private fun copyAudio(extractor: MediaExtractor, format: MediaFormat, muxer: MediaMuxer, track: Int, start: Long, end: Long) {
        // Without a maximum input size in the format, 1 MiB is used per sample.
        val capacity = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
        val buffer = ByteBuffer.allocate(capacity)
        val info = MediaCodec.BufferInfo()
        while (!cancelled.get()) {
            val size = extractor.readSampleData(buffer, 0)
            val time = extractor.sampleTime
            if (size < 0 || time > end) break
            if (time >= start) {
                // Timestamps are moved so the clip starts at 0, and the extractor's sync flag
                // becomes the key-frame flag.
                info.set(0, size, time - start, if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(track, buffer, info)
            }
            // advance returns false when no samples are left.
            if (!extractor.advance()) break
        }
    }

    private fun postProgress(progress: Double) {
        // Delivered on the main looper, since Flutter event sinks are called on the platform
        // thread. eventSink is read at delivery time, so a sink cleared before then receives
        // nothing.
        Handler(Looper.getMainLooper()).post { eventSink?.success(mapOf("exportProgress" to progress)) }
    }
}
