// Stand-in for the recorder of the record plugin's Android side (the pub package "record", which no Maven
// registry serves): one recording session into a file. Compressed encoders go through MediaRecorder;
// "wav" and "pcm16bits" read 16-bit PCM from AudioRecord on a thread and write it (WAV with its header).
package recorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioRecorder(private val context: Context, private val events: EventChannel) : EventChannel.StreamHandler {
    private interface Session {
        fun pause()
        fun resume()
        fun stop()
    }

    private var eventSink: EventChannel.EventSink? = null
    private var session: Session? = null
    private var path: String? = null
    private var paused = false

    init {
        events.setStreamHandler(this)
    }

    /** A valid session, paused or not. */
    val isRecording: Boolean
        get() = session != null

    fun start(path: String, encoder: String, bitRate: Int, sampleRate: Int, numChannels: Int) {
        stop()
        File(path).parentFile?.mkdirs()
        session = when (encoder) {
            "wav", "pcm16bits" -> PcmSession(path, encoder == "wav", sampleRate, numChannels)
            else -> MediaSession(path, encoder, bitRate, sampleRate, numChannels)
        }
        this.path = path
        paused = false
        sendState(STATE_RECORD)
    }

    /** The file's path, or null when nothing was recording. */
    fun stop(): String? {
        val current = session ?: return null
        session = null
        current.stop()
        paused = false
        sendState(STATE_STOP)
        return path
    }

    fun pause() {
        val current = session ?: return
        if (paused) return
        current.pause()
        paused = true
        sendState(STATE_PAUSE)
    }

    fun resume() {
        val current = session ?: return
        if (!paused) return
        current.resume()
        paused = false
        sendState(STATE_RECORD)
    }

    fun dispose() {
        stop()
        events.setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun sendState(state: Int) {
        eventSink?.success(state)
    }

    private inner class MediaSession(path: String, encoder: String, bitRate: Int, sampleRate: Int, numChannels: Int) : Session {
        private val recorder = MediaRecorder(context)

        init {
            val (format, codec) = when (encoder) {
                "aacLc" -> MediaRecorder.OutputFormat.MPEG_4 to MediaRecorder.AudioEncoder.AAC
                "aacEld" -> MediaRecorder.OutputFormat.MPEG_4 to MediaRecorder.AudioEncoder.AAC_ELD
                "aacHe" -> MediaRecorder.OutputFormat.MPEG_4 to MediaRecorder.AudioEncoder.HE_AAC
                "amrNb" -> MediaRecorder.OutputFormat.THREE_GPP to MediaRecorder.AudioEncoder.AMR_NB
                "amrWb" -> MediaRecorder.OutputFormat.THREE_GPP to MediaRecorder.AudioEncoder.AMR_WB
                "opus" -> MediaRecorder.OutputFormat.OGG to MediaRecorder.AudioEncoder.OPUS
                else -> {
                    recorder.release()
                    throw IllegalArgumentException("Unsupported encoder: $encoder")
                }
            }
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(format)
                recorder.setAudioEncoder(codec)
                recorder.setAudioEncodingBitRate(bitRate)
                recorder.setAudioSamplingRate(sampleRate)
                recorder.setAudioChannels(numChannels)
                recorder.setOutputFile(path)
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                recorder.release()
                throw e
            }
        }

        override fun pause() = recorder.pause()

        override fun resume() = recorder.resume()

        override fun stop() {
            try {
                recorder.stop()
            } finally {
                recorder.release()
            }
        }
    }

    private class PcmSession(private val path: String, private val wav: Boolean, private val sampleRate: Int, private val channels: Int) : Session {
        // Rounded up to whole frames (16-bit samples, one per channel), as AudioRecord takes only those.
        private val bufferSize = (maxOf(
            AudioRecord.getMinBufferSize(sampleRate, channelMask(channels), AudioFormat.ENCODING_PCM_16BIT),
            4096,
        ) + 2 * channels - 1) / (2 * channels) * (2 * channels)
        private val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, channelMask(channels), AudioFormat.ENCODING_PCM_16BIT, bufferSize,
        )
        @Volatile private var running = true
        @Volatile private var paused = false
        private val thread: Thread

        init {
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("AudioRecord could not be initialized")
            }
            val out = FileOutputStream(path)
            if (wav) out.write(wavHeader(0))
            record.startRecording()
            thread = Thread({ capture(out) }, "record-pcm")
            thread.start()
        }

        private fun capture(out: FileOutputStream) {
            val buffer = ByteArray(bufferSize)
            var written = 0L
            out.use {
                while (running) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read < 0) break
                    if (read > 0 && !paused) {
                        it.write(buffer, 0, read)
                        written += read
                    }
                }
            }
            if (wav) RandomAccessFile(path, "rw").use { it.write(wavHeader(written)) }
        }

        override fun pause() {
            paused = true
        }

        override fun resume() {
            paused = false
        }

        override fun stop() {
            running = false
            record.stop()
            thread.join()
            record.release()
        }

        /** The 44-byte RIFF header of 16-bit PCM holding dataSize bytes. */
        private fun wavHeader(dataSize: Long): ByteArray {
            val byteRate = sampleRate * channels * 2
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
                .putInt(sampleRate).putInt(byteRate).putShort((channels * 2).toShort()).putShort(16)
                .put("data".toByteArray()).putInt(dataSize.toInt())
                .array()
        }

        private companion object {
            fun channelMask(channels: Int) =
                if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        }
    }

    private companion object {
        const val STATE_PAUSE = 0
        const val STATE_RECORD = 1
        const val STATE_STOP = 2
    }
}
