/*
 * Serves three method-channel calls on an IO coroutine scope: face rects from an image file, face
 * rects from a video at requested times, and setting the face-lift model paths. Each face call
 * turns a Bitmap into NV21 and runs one tracking pass on the host's first loaded instance, under
 * that instance's lock, then replies on the main thread through a success, cancel or error
 * handler. Detaching cancels running calls.
 */
package app.effect2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import app.layer2.FaceRecognizeHost
import com.torletro.youcammakeup.core.VenusLive
import com.torletro.youcammakeup.jniproxy.CUIVenusLive
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.concurrent.withLock

/**
 * plugins.ycvbeauty/effect_service: the faces the effects are placed on, found by the Venus engine of the host's live
 * instance — the faces of an image, the face rects of a video at given times (rects are fractions of the frame).
 * It keeps the face-lift model paths that every live instance must hold (ModelPathsCheckTask).
 */
class EffectServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    data class ModelPaths(val detect: String, val align: String, val skinMap: String)

    private var channel: MethodChannel? = null
    private var host: FaceRecognizeHost? = null
    private var modelPaths: ModelPaths? = null
    /**
     * SupervisorJob keeps one failed call from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setPlugin(host: FaceRecognizeHost) {
        this.host = host
    }

    fun clearPlugin() {
        host = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).apply { setMethodCallHandler(this@EffectServicePlugin) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // Cancels running calls but keeps the scope, so a later attach can launch again; cancelled
        // calls still reply through their cancel handlers.
        scope.coroutineContext.cancelChildren()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFaceDataFromImage" -> scope.launch {
                try {
                    // A missing path or an undecodable file becomes an IllegalArgumentException,
                    // which ends in the error handler.
                    val path = call.argument<String>("path") ?: throw IllegalArgumentException("path is missing")
                    val image = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("not an image: $path")
                    val faces = findFaces(image)
                    withContext(Dispatchers.Main) { FaceDataSuccessHandler(result, faces).runSuspend(this) }
                } catch (e: CancellationException) {
                    // NonCancellable lets the reply switch to the main thread even though this
                    // coroutine is already cancelled.
                    withContext(NonCancellable + Dispatchers.Main) { FaceDataCancelHandler(result).runSuspend(this) }
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                    withContext(Dispatchers.Main) { FaceDataErrorHandler(result, e).runSuspend(this) }
                }
            }
            "getFaceRectsWithTimes" -> scope.launch {
                try {
                    val path = call.argument<String>("path") ?: throw IllegalArgumentException("path is missing")
                    // No timesUs means an empty list, so the reply holds no entries.
                    val times = call.argument<List<Number>>("timesUs").orEmpty()
                    val retriever = MediaMetadataRetriever()
                    val rects = try {
                        retriever.setDataSource(path)
                        times.mapTo(mutableListOf()) { time ->
                            ensureActive()
                            val frame = retriever.getFrameAtTime(time.toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
                            // A time with no frame still gets an entry, with empty rects.
                            mapOf("timeUs" to time.toLong(), "rects" to (frame?.let { findFaces(it) } ?: emptyList()))
                        }
                    } finally {
                        retriever.release()
                    }
                    withContext(Dispatchers.Main) { FaceRectsSuccessHandler(result, rects).runSuspend(this) }
                } catch (e: CancellationException) {
                    withContext(NonCancellable + Dispatchers.Main) { FaceRectsCancelHandler(result).runSuspend(this) }
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                    withContext(Dispatchers.Main) { FaceRectsErrorHandler(result, e).runSuspend(this) }
                }
            }
            "setFaceLiftInternalModelPaths" -> scope.launch {
                // Missing arguments become empty strings.
                ModelPathsSetter(call.argument<String>("detectModelPath").orEmpty(), call.argument<String>("alignModelPath").orEmpty(),
                    call.argument<String>("skinMapPath").orEmpty(), this@EffectServicePlugin, result).runSuspend(this)
            }
            else -> result.notImplemented()
        }
    }

    /** The faces Venus tracks in the image, largest first, as {left, top, right, bottom} fractions of its size. */
    private fun findFaces(image: Bitmap): List<Map<String, Double>> {
        // With no host or no loaded instance the call fails, and the caller gets the error
        // handler's reply.
        val venus = host?.venusLives?.firstOrNull { it.isModelLoaded }
            ?: throw IllegalStateException("Venus is not initialized")
        // Clearing the low bit rounds odd sizes down, for example 641 × 481 to 640 × 480, as NV21
        // needs 2x2 blocks.
        val width = image.width and 1.inv()
        val height = image.height and 1.inv()
        // One slot per face the engine can report; slots it leaves null are skipped by
        // filterIsInstance below.
        val rects = arrayOfNulls<Any>(CUIVenusLive.getMaxDetectedFaceNumber())
        // The instance is shared, so tracking and reading its rectangles happen under one hold of
        // its lock.
        val found = venus.lock.withLock {
            venus.trackYUV420Biplanar(toNv21(image, width, height), width, height, 0, false, true)
            venus.getFaceRectangle(rects)
        }
        if (!found) return emptyList()
        return rects.filterIsInstance<Rect>().map {
            // Example: left 160 in a 640-pixel width gives 0.25.
            mapOf("left" to it.left.toDouble() / width, "top" to it.top.toDouble() / height,
                "right" to it.right.toDouble() / width, "bottom" to it.bottom.toDouble() / height)
        }
    }

    /** NV21 of the image's even-sized top-left part: the luma plane, then V/U pairs of each 2x2 block. */
    private fun toNv21(image: Bitmap, width: Int, height: Int): ByteArray {
        val pixels = IntArray(width * height).also { image.getPixels(it, 0, width, 0, 0, width, height) }
        // Luma takes width × height bytes and chroma half that, so 640 × 480 gives 307200 + 153600
        // = 460800.
        val nv21 = ByteArray(width * height * 3 / 2)
        for (i in pixels.indices) {
            val c = pixels[i]
            // Integer weights summed with 128 for rounding are shifted right by 8 (shr binds
            // looser than +) and then offset; a white pixel gives 56228 shr 8 = 219, plus 16 =
            // 235.
            nv21[i] = ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128 shr 8) + 16).toByte()
            // Only the top-left pixel of each 2x2 block supplies that block's chroma pair.
            if ((i / width) % 2 == 0 && (i % width) % 2 == 0) {
                // Example with width 4, height 4 and i = 10 (row 2, column 2): 16 + 1 × 4 + 2 =
                // 22, so the pair fills bytes 22 and 23.
                val uv = width * height + (i / width / 2) * width + (i % width)
                nv21[uv] = ((112 * Color.red(c) - 94 * Color.green(c) - 18 * Color.blue(c) + 128 shr 8) + 128).toByte()
                nv21[uv + 1] = ((-38 * Color.red(c) - 74 * Color.green(c) + 112 * Color.blue(c) + 128 shr 8) + 128).toByte()
            }
        }
        return nv21
    }

    companion object {
        const val CHANNEL = "plugins.ycvbeauty/effect_service"

        fun getHost(service: EffectServicePlugin): FaceRecognizeHost? = service.host

        fun getModelPaths(service: EffectServicePlugin): ModelPaths? = service.modelPaths

        fun setModelPaths(service: EffectServicePlugin, paths: ModelPaths?) {
            service.modelPaths = paths
        }

        /**
         * Under the instance's lock, makes it hold the face-lift model paths: true when it already does or takes them
         * (the engine throws on a path it can't load).
         */
        fun checkLockPaths(service: EffectServicePlugin, venus: VenusLive, paths: ModelPaths): Boolean = venus.lock.withLock {
            // When the instance already holds these exact paths, the engine call is skipped.
            if (venus.contourSecondStepPath == paths.detect && venus.makeupRegionPath == paths.align &&
                venus.eyeglassDetectPath == paths.skinMap) return@withLock true
            val applied = venus.setFaceLiftInternalModelPaths(paths.detect, paths.align, paths.skinMap) == 0
            // Only a zero return updates the recorded paths, so a failed attempt is retried on the
            // next check.
            if (applied) {
                venus.contourSecondStepPath = paths.detect
                venus.makeupRegionPath = paths.align
                venus.eyeglassDetectPath = paths.skinMap
            }
            applied
        }
    }
}
