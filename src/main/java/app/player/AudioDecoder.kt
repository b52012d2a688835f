/*
 * Decodes the first audio track of a media source and plays it: compressed samples go from a
 * MediaExtractor into a MediaCodec decoder, and the decoded 16-bit PCM is written to a streaming
 * AudioTrack. Construction opens the source and, only if an audio track exists, starts the codec
 * and the track. A caller drives playback by calling feedInput and decodeOutput repeatedly: input
 * work runs under inputLock and output work under outputLock, while flush and release take both
 * locks, output first. At speeds other than 1, PCM passes through SoundTouch before reaching the
 * track. seekTo records baseTimeUs, which getRenderPositionUs adds to the track's elapsed play
 * time.
 */
package app.player

import android.annotation.SuppressLint
import app.audio2.channelMask
import app.context.AppContextHolder
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.log.Logger
import com.torletro.cesar.renderengine.audio.SoundTouch
import java.util.concurrent.locks.ReentrantLock

@SuppressLint("WrongConstant")
class AudioDecoder(val context: Context, val path: String, private var speed: Float) {
    private val extractor: MediaExtractor = MediaExtractor()
    private var audioTrack: AudioTrack? = null
    private var codec: MediaCodec? = null
    /**
     * Set in openSource and used in configure, which gives the track four times this size.
     */
    private var minBufferSize = 0
    private var channelCount = 0
    private var sampleRate = 0
    private val inputLock = ReentrantLock()
    private val outputLock = ReentrantLock()
    private var frameDurationUs = 0L
    private var soundTouch: SoundTouch? = null
    /**
     * Position from the last seekTo, or 0 before any seek; the base for getRenderPositionUs.
     */
    private var baseTimeUs: Long = 0
    /**
     * Set once an end-of-stream buffer is queued; flush clears it so input can resume after a
     * seek.
     */
    private var inputEosQueued = false

    /**
     * When openSource finds no audio track, configure is skipped and codec and audioTrack stay
     * null.
     */
    init {
        val audioMediaFormat = openSource()
        if(audioMediaFormat != null) {
            configure(audioMediaFormat)
        }
    }

    fun openSource(): MediaFormat? {
        if (path.startsWith("assets://")) {
            val assetName = path.replace("assets://", "")
            val fd = AppContextHolder.getAppContext().assets.openFd(assetName)
            fd.use { extractor.setDataSource(it) }
        } else if (path.startsWith("/")) {
            extractor.setDataSource(path)
        } else {
            extractor.setDataSource(context, Uri.parse(path), null)
        }

        var audioTrackIndex = -1
        var audioMediaFormat: MediaFormat? = null

        // The first track whose MIME starts with "audio/" is chosen, and break stops the search.
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)

            if (mime?.startsWith("audio/") == true) {
                audioTrackIndex = i
                audioMediaFormat = format
                Logger.debug("compare video player", "audio mime: $mime, audio format: $audioMediaFormat")

                channelCount = audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                sampleRate = audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                // One frame is 1024 samples, so at 44100 Hz this is 1024 / 44100 * 1e6, about
                // 23219 µs.
                frameDurationUs = (AAC_FRAME_SIZE / sampleRate.toDouble() * 1_000_000L).toLong()
                soundTouch = SoundTouch(0)
                soundTouch?.setTempo2(speed)
                soundTouch?.setChannels(channelCount)
                soundTouch?.setSampleRate(sampleRate)
                soundTouch?.clear()

                // Uses the same channel config and 16-bit encoding that configure passes to the
                // AudioTrack.
                val channelConfig = channelMask(channelCount)
                minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                break
            }
        }

        // With no audio track, the extractor is released and the caller gets null.
        if (audioTrackIndex == -1) {
            extractor.release()
            return null
        }
        extractor.selectTrack(audioTrackIndex)
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return audioMediaFormat
    }

    fun configure(audioMediaFormat: MediaFormat?) {
        if(audioMediaFormat != null) {
            val mime = audioMediaFormat.getString(MediaFormat.KEY_MIME)
            if(mime != null) {
                // The decoder is chosen by the track's MIME type, and no surface is given because
                // the output is PCM.
                codec = MediaCodec.createDecoderByType(mime)
                codec?.configure(audioMediaFormat, null, null, 0)
                codec?.start()

                val channelConfig = channelMask(channelCount)
                // Stream mode means data reaches the track only through decodeOutput's write
                // calls, and play starts at once so those writes are heard.
                audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    4 * minBufferSize,
                    AudioTrack.MODE_STREAM
                )
                audioTrack?.play()
            }
        }
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
        soundTouch?.setTempo2(speed)
    }

    /**
     * Returns true when one buffer (a sample or end of stream) was queued, and false when no input
     * buffer freed up within 1 ms.
     */
    fun feedInput(): Boolean {
        try {
            // Once the extractor has no more samples and end of stream is queued, nothing further is queued.
            if (isEndOfStream() && inputEosQueued) return false

            inputLock.lock()
            val inputIndex = codec?.dequeueInputBuffer(1_000) ?: -1
            if (inputIndex >= 0) {
                val inputBuffer = codec?.getInputBuffer(inputIndex)
                // A size of zero or less means no sample is left, so the else branch queues end of
                // stream.
                val sampleSize = extractor.readSampleData(inputBuffer!!, 0)

                if (sampleSize > 0) {
                    codec?.queueInputBuffer(
                        inputIndex,
                        0,
                        sampleSize,
                        extractor.sampleTime,
                        0
                    )
                    extractor.advance()
                } else {
                    // The empty buffer with the end-of-stream flag lets the decoder drain its
                    // remaining output.
                    codec?.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEosQueued = true
                }

                inputLock.unlock()
                return true
            }
        } catch (exception: Exception) {
            Logger.error("ObtaLixPlayer", "Exception: $exception", null)
            if (inputLock.isHeldByCurrentThread) inputLock.unlock()
            throw ExtractException("[ObtaLixPlayer] audio extractFrame: $exception")
        }

        inputLock.unlock()
        return false
    }

    fun isEndOfStream(): Boolean {
        return extractor.sampleTime == -1L
    }

    /**
     * Returns the presentation time of the buffer just handled, or null when no output is ready
     * within 1 ms.
     */
    fun decodeOutput(): Long? {
        try {
            outputLock.lock()
            val bufferInfo = MediaCodec.BufferInfo()
            val outputIndex = codec?.dequeueOutputBuffer(bufferInfo, 1000) ?: -1
            if (outputIndex >= 0) {
                val pcmBuffer = codec?.getOutputBuffer(outputIndex)
                pcmBuffer?.let { buffer ->
                    if(speed == 1.0F || soundTouch == null) {
                        audioTrack?.write(buffer, bufferInfo.size, AudioTrack.WRITE_BLOCKING, bufferInfo.presentationTimeUs)
                    }
                    else{
                        // Time-stretch the decoded PCM through SoundTouch and drain all produced bytes
                        val chunk = ByteArray(buffer.limit())
                        buffer.get(chunk)
                        soundTouch?.putSamples(chunk)
                        // The output array is twice the chunk size and is reused on each pass; the
                        // loop stops when receiveBytes returns 0. For example, a 4096-byte chunk
                        // gives an 8192-byte array.
                        val outputBuffer = ByteArray(chunk.size * 2)
                        var received = 0
                        do {
                            received = soundTouch?.receiveBytes(outputBuffer) ?: 0
                            if(received > 0) {
                                audioTrack?.write(outputBuffer, 0, received)
                            }
                        }while (received > 0)
                    }

                }
                // The buffer goes back to the codec unrendered, and the returned time is the
                // codec's timestamp, not scaled by speed.
                codec?.releaseOutputBuffer(outputIndex, false)
                outputLock.unlock()
                return bufferInfo.presentationTimeUs
            }
        } catch (exception: Exception) {
            Logger.error("ObtaLixPlayer", "exception: $exception", null)
            if (outputLock.isHeldByCurrentThread) outputLock.unlock()
            throw DecodeException("[ObtaLixPlayer] decode exception: $exception")
        }

        outputLock.unlock()
        return null
    }

    fun seekTo(position: Long) {
        try {
            // Flushing first drops samples queued before the seek.
            flush()
            baseTimeUs = position
            // For example, position 2_000_000 at speed 1.5 gives a media time of 3_000_000 µs.
            val timeUs = (position * speed).toLong()
            inputLock.lock()
            try {
                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

                // Steps forward from the previous sync sample until within two frames of the
                // target; with 23219 µs frames it stops once the gap is at most 46438 µs.
                while (timeUs - extractor.sampleTime > 2 * frameDurationUs) {
                    if (extractor.sampleTime == -1L) break
                    extractor.advance()
                }
            } finally {
                inputLock.unlock()
            }
        } catch (error: Error) {
            Logger.debug("compare video player", "[AudioDecoder] seek error: $error")
        } catch (exception: Exception) {
            Logger.debug("compare video player", "[AudioDecoder] seek exception: $exception")
        }
    }

    fun setPlaying(isPlaying: Boolean) {
        try {
            if (isPlaying) {
                audioTrack?.play()
            } else {
                audioTrack?.pause()
            }
        } catch (e: Exception) {
            Logger.error("audio decoder", "[AudioDecoder] play with error: $e", e)
            e.printStackTrace()
        }
    }

    fun setMuted(isMuted: Boolean) {
        val volume = if (isMuted) 0f else 100f
        audioTrack?.setVolume(volume)
    }

    fun flush() {
        // Output then input is the same lock order release uses, so neither call holds one lock
        // while waiting on the other.
        outputLock.lock()
        inputLock.lock()
        codec?.flush()
        inputEosQueued = false
        soundTouch?.clear()
        // Stopping and flushing the track drops unplayed PCM, and play restarts it for the new
        // position.
        audioTrack?.stop()
        audioTrack?.flush()
        audioTrack?.play()
        inputLock.unlock()
        outputLock.unlock()
    }

    fun release() {
        outputLock.lock()
        inputLock.lock()
        codec?.stop()
        extractor.release()
        codec?.release()
        audioTrack?.release()
        // Setting codec to null makes later codec?. calls do nothing.
        codec = null
        inputLock.unlock()
        outputLock.unlock()
    }

    /**
     * Synchronized on the instance, which is separate from inputLock and outputLock.
     */
    @Synchronized
    fun getRenderPositionUs(): Long {
        try {
            audioTrack?.let {
                val headFrames = it.playbackHeadPosition
                // Head frames are converted to µs; for example, 88200 frames at 44100 Hz is
                // 2_000_000 µs, added to baseTimeUs.
                val headUs = (headFrames.toDouble() / it.sampleRate * 1_000_000).toLong()
                return baseTimeUs + headUs
            }
        } catch (e: Exception) {
            Logger.warn("AudioDecoder", "getRenderPositionUs error: $e")
        }
        return 0L
    }

    companion object {
        /**
         * Samples per AAC frame, used for frameDurationUs.
         */
        private const val AAC_FRAME_SIZE = 1024
    }
}
