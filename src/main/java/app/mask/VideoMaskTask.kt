/*
 * Runs synchronously in getResult on the caller's thread: frames sampled evenly over the duration
 * are shrunk, passed as RGBA bytes to VideoMattingProcessor, and each mask it returns is streamed
 * to the file. cancel may come from another thread, since the volatile flag is checked before each
 * frame; progress is reported after each written frame.
 */
package app.mask

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.context.AppContextHolder
import com.torletro.clgpuimage.fxlib.VideoMattingProcessor
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * The video mask task: takes the video's frames one by one, runs the matting model on each (sized to
 * fit 416x416) and writes the masks to outPath. The file holds, as DataOutputStream writes them,
 * int width, int height, int frame count, then per frame a long time in microseconds and
 * width * height mask bytes (0 background .. 255 foreground).
 */
class VideoMaskTask(
    private val videoPath: String,
    private val outPath: String,
    private val progress: (Double) -> Unit,
) {
    enum class Status { SUCCESS, FAILED, CANCELLED }

    class Result(private val status: Status, private val error: String?) {
        fun status(): Status = status
        fun error(): String? = error
    }

    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    fun getResult(taskKey: String?): Result {
        // taskKey is the model path; null fails before the retriever or processor exists.
        if (taskKey == null) return Result(Status.FAILED, "segmentation model path is not set")
        val retriever = MediaMetadataRetriever()
        val processor = VideoMattingProcessor(AppContextHolder.getContext())
        try {
            retriever.setDataSource(videoPath)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: return Result(Status.FAILED, "no duration: $videoPath")
            // A missing or zero frame count falls back to 30 per second: 2500 ms gives 75 frames,
            // never fewer than one.
            val frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                ?.toIntOrNull()?.takeIf { it > 0 }
                ?: (durationMs * DEFAULT_FPS / 1000).toInt().coerceAtLeast(1)
            processor.setModelPath(taskKey)
            processor.loadModel()
            DataOutputStream(BufferedOutputStream(FileOutputStream(outPath))).use { out ->
                for (i in 0 until frameCount) {
                    // Cancelling returns between frames; use closes the stream, leaving the frames
                    // written so far.
                    if (cancelled) return Result(Status.CANCELLED, "cancelled")
                    // With 2000 ms and 60 frames, frame 30 is at 1000000 us; the last frame falls
                    // one step before the end.
                    val timeUs = durationMs * 1000 * i / frameCount
                    val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                        ?: return Result(Status.FAILED, "no frame at $timeUs us")
                    // Only shrinks: 1920x1080 scales by 416/1920 to 416x234; a frame within 416
                    // keeps its size.
                    val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(frame.width, frame.height))
                    val w = (frame.width * scale).toInt().coerceAtLeast(1)
                    val h = (frame.height * scale).toInt().coerceAtLeast(1)
                    // ARGB_8888 gives four bytes per pixel, matching the w*4 buffer and row stride
                    // below.
                    val scaled = Bitmap.createScaledBitmap(frame, w, h, true).copy(Bitmap.Config.ARGB_8888, false)
                    val rgba = ByteBuffer.allocate(w * h * 4)
                    scaled.copyPixelsToBuffer(rgba)
                    processor.setSource(rgba.array(), w, h, w * 4)
                    // The header takes the first frame's scaled size; each later record writes w*h
                    // bytes of its own frame.
                    if (i == 0) {
                        out.writeInt(w)
                        out.writeInt(h)
                        out.writeInt(frameCount)
                    }
                    out.writeLong(timeUs)
                    out.write(processor.detectMask(), 0, w * h)
                    progress((i + 1).toDouble() / frameCount)
                }
            }
            return Result(Status.SUCCESS, null)
        } catch (e: Exception) {
            // Any exception, from opening the file to loading the model, becomes FAILED; finally
            // still releases both.
            return Result(Status.FAILED, e.toString())
        } finally {
            processor.release()
            retriever.release()
        }
    }

    private companion object {
        const val MAX_SIDE = 416
        const val DEFAULT_FPS = 30
    }
}
