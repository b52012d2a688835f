/*
 * Produces segmentation masks for a single RGBA image or for a whole video and writes them to
 * files, running every job on one background thread so jobs run in submission order. Both entry
 * points delete any old output first, then on the worker read the shared taskKey set by
 * updateTaskKey, raise busy while working and report through taskDoneCallback on the worker
 * thread. Still images go through VideoMattingProcessor and saveMaskPng; videos are delegated to
 * VideoMaskTask, whose progress is forwarded through AppContextHolder.post.
 */
package app.mask

import app.context.AppContextHolder
import app.log.Logger
import android.content.Context
import android.graphics.Bitmap
import com.torletro.clgpuimage.fxlib.VideoMattingProcessor
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MaskGenerator {

    private val TAG = MaskGenerator::class.java.simpleName

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var taskKey: String? = null

    private var videoTask: VideoMaskTask? = null

    /**
     * Set and cleared only on the worker thread, so it stays false while a job is queued but not
     * yet running.
     */
    var busy: Boolean = false

    /**
     * Affects only the most recently submitted video task; image jobs cannot be cancelled.
     */
    fun cancelVideoTask() {
        videoTask?.cancel()
    }

    fun generateMask(context: Context, rgba: ByteArray, w: Int, h: Int, maskPath: String, taskDoneCallback: (Boolean) -> Unit) {
        val file = File(maskPath)
        if (file.exists()) {
            file.delete()
        }
        executor.execute {
            // The key is read when the job runs, not when it is queued, so a later updateTaskKey
            // call still applies; a null key fails the job.
            val key = taskKey
            if (key == null) {
                taskDoneCallback(false)
                return@execute
            }

            busy = true
            var result = false

            VideoMattingProcessor(context).let { processor ->
                try {
                    processor.apply {
                        setModelPath(key)
                        loadModel()
                        // The row stride is w * 4 because RGBA uses four bytes per pixel, so w =
                        // 720 gives 2880.
                        setSource(rgba, w, h, w * 4)
                        // A null mask throws here, and the catch turns that into a false result.
                        val mask = detectMask()!!
                        result = saveMaskPng(mask, w, h, file)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result = false
                } finally {
                    processor.release()
                    taskDoneCallback(result)
                    busy = false
                }
            }
        }
    }

    fun generateVideoMask(videoPath: String, maskPath: String, progressCallback: (Double) -> Unit, taskDoneCallback: (Boolean) -> Unit) {

        if (!File(videoPath).exists()) {
            taskDoneCallback(false)
            Logger.logThrowable(TAG, Throwable("input video not exists: $videoPath"))
            return
        }

        val file = File(maskPath)
        if (file.exists()) {
            file.delete()
        }
        val task = VideoMaskTask(videoPath, file.absolutePath) { p ->
            AppContextHolder.post {
                progressCallback(p)
            }
        }
        videoTask = task
        executor.execute {
            busy = true
            var result = false
            try {
                // A null result or any error counts as failure.
                result = task.getResult(taskKey)?.let {
                    it.status() == VideoMaskTask.Status.SUCCESS && it.error() == null
                } ?: false
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            } finally {
                taskDoneCallback(result)
                busy = false
            }
        }
    }

    fun saveMaskPng(mask: ByteArray, w: Int, h: Int, file: File): Boolean {
        val length = w * h
        // The mask needs one byte per pixel; any bytes beyond w * h are ignored.
        if (mask.size < length) {
            Logger.error(TAG, "mask buffer is too small. size=${mask.size}, expected=$length")
            return false
        }

        file.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs()) {
                Logger.error(TAG, "failed to create mask output dir: ${parent.absolutePath}")
                return false
            }
        }

        val pixels = IntArray(length)
        for (index in 0 until length) {
            // Masking with 0xFF turns signed bytes into 0..255, so byte 128 becomes pixel
            // 0xFF808080.
            val value = mask[index].toInt() and 0xFF
            // 灰階遮罩轉成不透明的 ARGB 像素
            pixels[index] = (0xFF shl 24) or (value shl 16) or (value shl 8) or value
        }

        val bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        return try {
            // The result is compress's own return value, and the bitmap is recycled on every path.
            file.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        } catch (e: Exception) {
            Logger.errorWithCause(TAG, "failed to save mask png: ${file.absolutePath}", e)
            false
        } finally {
            bitmap.recycle()
        }
    }

    fun updateTaskKey(key: String?) {
        taskKey = key
    }

}
