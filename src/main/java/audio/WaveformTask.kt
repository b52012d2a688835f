/*
 * Computes a waveform for an audio file off the main thread. run has decodePcm turn the first
 * audio track into 16-bit samples, then peaksOf reduces them to sampleCount peaks, and posts the
 * peaks or an error back to the main looper. decodePcm owns the extractor and the decoder and
 * releases both whether decoding finishes or fails.
 */
package audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * The waveform task: decodes an audio file's first audio track to 16-bit PCM on its own thread and splits it into
 * [sampleCount] equal runs, each given as its peak (0..1). The peaks go to [onSamples] on the main thread; a file
 * that cannot be decoded answers [result] with an error.
 */
class WaveformTask(
    private val filePath: String,
    private val sampleCount: Int,
    private val result: MethodChannel.Result,
    private val onSamples: (FloatArray) -> Unit,
    private val context: Context,
) : Thread("ModelData") {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun run() {
        try {
            // The peaks are computed on this thread; only the finished array crosses to the main
            // thread.
            val peaks = peaksOf(decodePcm())
            mainHandler.post { onSamples(peaks) }
        } catch (e: Exception) {
            // result is answered only here; on success the peaks go to onSamples instead.
            mainHandler.post { result.error("AudioSettingsPlugin", e.message ?: "decode failed", "getMusicWaveform failed") }
        }
    }

    private fun decodePcm(): ShortArray {
        val extractor = MediaExtractor()
        val decoder: MediaCodec
        // A setup failure releases what exists before rethrowing: a failed configure releases the
        // decoder, and any failure here releases the extractor.
        try {
            extractor.setDataSource(filePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("No audio track in $filePath")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // The track search above only picks a format whose mime is present, so the !! holds.
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                decoder.configure(format, null, null, 0)
            } catch (e: Exception) {
                decoder.release()
                throw e
            }
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        // Samples are collected in a growing list because the total length is known only at end of
        // stream; all channels stay interleaved in one sequence.
        val pcm = ArrayList<Short>()
        try {
            decoder.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    // Input and output are polled in the same loop with a 10 ms timeout each, so
                    // output drains while input is still fed; a negative index means no buffer was
                    // free yet.
                    val index = decoder.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        // readSampleData gives a negative size past the last sample; an empty
                        // buffer flagged END_OF_STREAM tells the decoder to flush.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val out = decoder.dequeueOutputBuffer(info, 10_000)
                if (out >= 0) {
                    // Output is read as little-endian 16-bit PCM, and position and limit bound the
                    // slice that holds valid data.
                    val buffer = decoder.getOutputBuffer(out)!!.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val shorts = buffer.asShortBuffer()
                    while (shorts.hasRemaining()) pcm.add(shorts.get())
                    decoder.releaseOutputBuffer(out, false)
                    // The loop ends only when the decoder returns the end-of-stream flag on an
                    // output buffer.
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
        } finally {
            decoder.release()
            extractor.release()
        }
        return pcm.toShortArray()
    }

    /**
     * Point p covers samples from p*size/sampleCount up to (p+1)*size/sampleCount, computed in
     * Long to avoid overflow. With 10 samples and 4 points the runs are 0-2, 2-5, 5-7 and 7-10.
     * Each peak is the largest absolute sample divided by 32768, so -32768 maps to 1.0, and an
     * empty run gives 0.
     */
    private fun peaksOf(pcm: ShortArray): FloatArray = FloatArray(sampleCount) { point ->
        val from = (point.toLong() * pcm.size / sampleCount).toInt()
        val to = ((point + 1).toLong() * pcm.size / sampleCount).toInt()
        var peak = 0
        for (i in from until to) peak = maxOf(peak, abs(pcm[i].toInt()))
        peak / 32768f
    }
}
