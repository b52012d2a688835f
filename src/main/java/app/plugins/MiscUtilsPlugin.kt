/*
 * Exposes native Android services to Flutter over one method channel. These cover app sharing,
 * path lookup from URIs and media IDs, video and image metadata, saving downloads into a DCIM
 * album, advertising-ID queries, logcat dumps, video thumbnails, frame-quality analysis and
 * starting the Venus model loader. onAttachedToEngine creates the channel, context and
 * MediaHelper, and each incoming call enters onMethodCall, which dispatches on the method name.
 * Blocking work runs on the coroutine scope, the fixed thread pool or a new thread, and its reply
 * is handed back to the main looper through postToMain or withContext(Dispatchers.Main). Engine
 * detach cancels the scope and shuts the pool.
 */
package app.plugins

import ads.AdvertisingInfoProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.net.toUri
import app.log.UriConverter
import app.media2.FlutterAssetCache
import com.torletro.clgpuimage.fxlib.ImageQualityAnalyzer
import com.torletro.youcammakeup.core.BootstrapTracker
import com.torletro.youcammakeup.core.VenusLive
import com.torletro.youcammakeup.core.VenusLiveHolder
import com.torletro.youcammakeup.core.VenusPhotoHolder
import com.pf.common.debug.CrashMaker
import app.context.AppContextHolder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import media.MediaAlbumHelper
import media.MediaMetadataRetrieverUtil
import model.MediaInfo
import app.mask.MaskGenerator
import sharing.MediaHelper
import tracking.VenusTrackingMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** MiscUtilsPlugin */
class MiscUtilsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * The helpers below only wrap Result calls. Each must itself run on the main thread, which is
     * why background callers wrap them in postToMain or withContext(Dispatchers.Main).
     */
    companion object {
        private fun replyWithMap(result: Result, map: Map<String, Any>) {
            result.success(map)
        }

        private fun replySuccess(result: Result, value: Any?) {
            result.success(value)
        }

        private fun replySuccessNull(result: Result) {
            result.success(null)
        }

        /**
         * Uses the exception's canonical class name as the error code and its localized message as
         * the text. The code falls back to the plain binary name for local or anonymous classes,
         * whose canonicalName is null.
         */
        private fun replyFailure(result: Result, e: Exception) {
            result.error(
                e.javaClass.canonicalName ?: e.javaClass.name,
                e.localizedMessage,
                null
            )
        }

        /**
         * Same code and message mapping as replyFailure; used by the coroutine and thread handlers
         * in onMethodCall.
         */
        private fun replyException(result: Result, e: Exception) {
            result.error(e.javaClass.canonicalName ?: e.javaClass.name, e.localizedMessage, null)
        }

        /**
         * Unlike the other error helpers, the exception message itself becomes the error code and
         * no message text is sent.
         */
        private fun replyIoError(result: Result, e: IOException) {
            result.error(e.message!!, null, null)
        }

        /**
         * Same mapping again, used only when reading the thumbnail arguments or queuing the
         * thumbnail task fails.
         */
        private fun replyThumbnailFailure(result: Result, e: Exception) {
            result.error(
                e.javaClass.canonicalName ?: e.javaClass.name,
                e.localizedMessage,
                null
            )
        }

        /**
         * Runs on the venus HandlerThread posted by initVenus. It enables the photo holder and
         * loads the models with the AI-tracking choice. It then blocks in waitModelLoaded, so the
         * tracking mode is set only after loading has finished.
         */
        private fun configureVenusModels(venus: VenusLive, enableAiTracking: Boolean) {
            venus.setDetectMode(0)
            VenusPhotoHolder.getVenusPhoto().setEnabled(true)
            Log.d(
                "MiscUtilsPlugin",
                String.format("loadInternalModels enableAiTracking:%s", enableAiTracking)
            )
            venus.loadModels(enableAiTracking)
            venus.waitModelLoaded()
            venus.setTrackingMode(VenusTrackingMode.VN_VIDEO_TRACKING_MODE)
        }
    }

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private var channel: MethodChannel? = null
    /**
     * Application context from the engine binding. It is null until onAttachedToEngine runs, so
     * handlers that force-unwrap it throw before then.
     */
    private var appContext: Context? = null
    /**
     * Set in onAttachedToActivity; none of the detach callbacks clear it.
     */
    private var activity: FlutterActivity? = null

    /**
     * Kept so asset sub-paths can be resolved through flutterAssets in getAssetPath and
     * extractVideoFrame.
     */
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * Created on engine attach without an activity, which onAttachedToActivity supplies later;
     * showShareFiles depends on it.
     */
    private var mediaHelper: MediaHelper? = null

    /**
     * Flutter Result methods must be called on the platform thread, so replies from ad-hoc threads
     * and the executor go through here. A new Handler on the main looper is made for each call.
     */
    private fun postToMain(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    private val instagramStoryAction = "com.instagram.share.ADD_TO_STORY"
    private val tiktokPackage = "com.ss.android.ugc.trill"
    /**
     * Evaluates to the DCIM directory name followed by the separator; insertIntoAlbum appends the
     * album name to form the MediaStore relative path.
     */
    private val dcimPath = Environment.DIRECTORY_DCIM + File.separator

    /**
     * Registers this object as the handler for the channel name that the Dart side must also use.
     */
    override fun onAttachedToEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/misc_utils")
        appContext = binding.applicationContext
        channel?.setMethodCallHandler(this)

        mediaHelper = MediaHelper(appContext, null)

        pluginBinding = binding
    }

    /**
     * Cancels running coroutines and stops the thumbnail pool from taking new tasks before
     * unhooking the channel. Tasks already queued in the pool still run after shutdown.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        scope.cancel()
        executor.shutdown()
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(
        @NonNull call: MethodCall,
        @NonNull result: Result
    ) {
        // Dispatches on the method name. Each branch must answer result exactly once, either
        // inline or later from a background path.
        when (call.method) {
            "showShareActivity" -> {
                // When platformName is missing, the value falls back to false, which matches no
                // case below and so ends in notImplemented.
                val platformName = call.argument<String?>("platformName") ?: false
                val sharedUrl = call.argument<String?>("sharedUrl")
                val shareHashtag = call.argument<String?>("shareHashtag")

                when (platformName) {
                    "Instagram" -> {
                        shareToInstagram(sharedUrl)
                        // Success is reported as soon as the launch is attempted; launch failures
                        // are only logged inside launchShareIntent.
                        result.success(null)
                    }

                    "InstagramStory" -> {
                        // The story variant takes the same route as the plain share and launches
                        // the same intent.
                        shareToInstagram(sharedUrl)
                        result.success(null)
                    }

                    "TikTok" -> {
                        shareToTikTok(sharedUrl)
                        result.success(null)
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            }

            "setSegmentationModelPath" -> {
                // The argument may be null and is passed on as is; the reply is always true.
                val arguments = call.arguments as String?
                MaskGenerator.updateTaskKey(arguments)
                result.success(true)
            }

            "getAssetPath" -> {
                // If the sub-path resolves to a bundled Flutter asset, the asset is copied into
                // the cache and the copy's path is returned. Otherwise, or without a context, the
                // input string comes back unchanged.
                var args = call.arguments as? String
                if (args == null) {
                    result.error("ERR", "input args is empty!", null)
                } else {
                    val context = appContext
                    if (context != null) {
                        val assetFilePath = pluginBinding?.flutterAssets?.getAssetFilePathBySubpath(args)
                        if (assetFilePath != null) {
                            args = FlutterAssetCache.copyToCache(context, assetFilePath)
                        }
                    }
                    result.success(args)
                }
            }

            "getFilePathFromUri" -> {
                val args = call.arguments as? String
                if (args == null) {
                    result.error("ERR", "input args is empty!", null)
                } else {
                    try {
                        // args is already known to be non-null here, so the let block always runs;
                        // parse or conversion errors fall into the catch and become an ERR reply.
                        val realPath = args?.let {
                            UriConverter.getUriPath(Uri.parse(it))
                        }
                        Log.d("MiscUtilsPlugin", "getFilePathFromUri: ($args) to ($realPath)")
                        result.success(realPath)
                    } catch (ex: Throwable) {
                        result.error("ERR", "getFilePathFromUri failed: $ex", null)
                    }
                }
            }

            "getFilePathFromMediaId" -> {
                val args = call.arguments as? String
                if (args == null) {
                    result.error("ERR", "input args is empty!", null)
                } else {
                    try {
                        // Queries the video collection for the row whose _ID equals the given
                        // string and reads its DATA column. No matching row, or no context, gives
                        // a null success rather than an error.
                        val projection = arrayOf(MediaStore.Images.Media.DATA)
                        var filePath: String? = null
                        val cursor =
                            appContext?.contentResolver?.query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                MediaStore.Video.Media._ID + "=?",
                                arrayOf(args),
                                null
                            )
                        cursor?.use {
                            if (it.moveToFirst()) {
                                val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                                filePath = it.getString(columnIndex)
                            }
                        }
                        result.success(filePath)
                    } catch (ex: Throwable) {
                        result.error("ERR", "getFilePathFromUri failed: $ex", null)
                    }
                }
            }

            "getBuildNumber" -> {
                // Returns a fixed string literal, not a value read from the package manager.
                result.success("71111630")
            }

            "initVenus" -> {
                val enableAiTracking = call.argument<Boolean>("enableAiTracking") ?: false
                // Model loading happens on its own thread, so this success only means loading was
                // started, not finished.
                initVenus(enableAiTracking)
                result.success(null)
            }

            "isVideoSupported" -> {
                // Runs on the Default dispatcher. The relative path and display name are joined as
                // relativePath/displayName before the support check.
                scope.launch {
                    try {
                        val callId = call.argument<String>("id")
                        val displayName = call.argument<String>("displayName")
                        val relativePath = call.argument<String>("relativePath")
                        val isSupportedVideo =
                            MediaAlbumHelper.isVideoSupported(appContext, callId, "$relativePath/$displayName")

                        withContext(Dispatchers.Main) {
                            result.success(isSupportedVideo)
                        }
                    } catch (e: CancellationException) {
                        withContext(Dispatchers.Main) {
                            result.error("CANCELLED", "Operation cancelled", null)
                        }
                    } catch (ex: Exception) {
                        withContext(Dispatchers.Main) {
                            replyException(result, ex)
                        }
                    }
                }
            }

            "getVideoDuration" -> {
                scope.launch {
                    try {
                        val path = call.argument<String>("path")
                        // A missing path makes the non-null assertion throw, which the generic
                        // catch turns into an error reply named after the exception class.
                        val duration = MediaAlbumHelper.getVideoDuration(appContext, path!!)

                        withContext(Dispatchers.Main) {
                            result.success(duration)
                        }
                    } catch (e: CancellationException) {
                        withContext(Dispatchers.Main) {
                            result.error("CANCELLED", "Operation cancelled", null)
                        }
                    } catch (ex: Exception) {
                        withContext(Dispatchers.Main) {
                            replyException(result, ex)
                        }
                    }
                }
            }

            "showShareFiles" -> {
                // paths and mimeTypes are required. They are unwrapped outside the try, which only
                // handles IOException from the share itself.
                val paths = call.argument<List<String>>("paths")!!
                val mimeTypes = call.argument<List<String>>("mimeTypes")!!
                val text = call.argument<String>("text")
                val subject = call.argument<String>("subject")
                try {
                    // Sharing runs synchronously on the calling thread; if mediaHelper is null
                    // nothing is shared but success is still posted.
                    mediaHelper?.shareFiles(paths, mimeTypes, text, subject)
                    postToMain {
                        replySuccessNull(result)
                    }
                } catch (e: IOException) {
                    postToMain {
                        replyIoError(result, e)
                    }
                }
            }

            "isLimitAdTrackingEnabled" -> {
                // The advertising info lookup blocks, so it runs on a new thread. An unattached
                // context makes appContext!! throw inside the try, which produces an error reply.
                thread {
                    try {
                        val limitEnabled = AdvertisingInfoProvider.getInfo(appContext!!).isLimitAdTrackingEnabled()
                        postToMain {
                            result.success(limitEnabled)
                        }
                    } catch (ex: Exception) {
                        postToMain {
                            replyException(result, ex)
                        }
                    }
                }
            }

            "getAdvertisingId" -> {
                // Same threading and error handling as isLimitAdTrackingEnabled, returning the ID
                // instead of the flag.
                thread {
                    try {
                        val advertisingId = AdvertisingInfoProvider.getInfo(appContext!!).getId()
                        postToMain {
                            result.success(advertisingId)
                        }
                    } catch (ex: Exception) {
                        postToMain {
                            replyException(result, ex)
                        }
                    }
                }
            }

            "getVidInfo" -> {
                scope.launch {
                    try {
                        val path = call.argument<String>("path")
                        if (path != null) {
                            val detail = call.argument<Boolean?>("detail") ?: false
                            // The MIME type is first read from the raw path; if the path turns out
                            // to be a numeric media ID, it may be replaced below.
                            var vidId: String? = path
                            var vidItem: MediaInfo?
                            var mimeType: String? = MediaAlbumHelper.getMimeType(appContext, vidId!!)

                            // A purely numeric path is treated as a media ID, and the resolved
                            // item supplies the file path and MIME type. The original string is
                            // kept when the item has no file path, and both stay as they were when
                            // no item is found.
                            if (MediaMetadataRetrieverUtil.isNumeric(vidId)) {
                                vidItem = MediaMetadataRetrieverUtil.resolveMediaItem(vidId)
                                if (vidItem != null) {
                                    vidId = vidItem.getFilePath()
                                    if (vidId == null) {
                                        vidId = path
                                    }
                                    mimeType = vidItem.getMimeType()
                                }
                            }

                            // Image MIME types go to getImageInfo; anything else, including a null
                            // type, is read as video with the detail flag.
                            val info = if (mimeType?.startsWith("image/") == true)
                                MediaAlbumHelper.getImageInfo(appContext, vidId!!)
                            else
                                MediaAlbumHelper.getVideoInfo(appContext, vidId!!, detail)

                            withContext(Dispatchers.Main) {
                                result.success(info)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                result.error("GET_VID_INFO_FAILED", "path is null", null)
                            }
                        }
                    } catch (e: CancellationException) {
                        withContext(Dispatchers.Main) {
                            result.error("CANCELLED", "Operation cancelled", null)
                        }
                    } catch (ex: Exception) {
                        withContext(Dispatchers.Main) {
                            replyException(result, ex)
                        }
                    }
                }
            }

            "saveToAlbum" -> {
                val url = call.argument<String>("url")
                val albumName = call.argument<String>("albumName")
                // isVideo defaults to true, which picks the video collection and the mp4 defaults
                // further down.
                val isVideo = call.argument<Boolean>("isVideo") ?: true
                val fileName = call.argument<String>("fileName")
                // A null or blank URL is answered with null immediately, without starting a
                // coroutine.
                if (url.isNullOrBlank()) {
                    result.success(null)
                    return
                }
                scope.launch {
                    // runCatching collects any failure from the download or the insert, so both
                    // outcomes reply on the main thread below.
                    val saveResult = runCatching {
                        // A missing album name falls back to a fixed default album.
                        val targetAlbum = albumName ?: "YouCam Video"
                        val downloadResult = downloadToCache(url, fileName, isVideo)
                        val file = downloadResult.first
                        // Only files downloaded into a per-call cache folder are flagged for
                        // deletion; a local path passed in is never deleted.
                        val shouldDeleteCache = downloadResult.second
                        try {
                            insertIntoAlbum(file, targetAlbum, isVideo)
                        } finally {
                            if (shouldDeleteCache) {
                                // Removes the whole UUID-named folder created by downloadToCache,
                                // whether or not the insert succeeded.
                                file.parentFile?.deleteRecursively()
                            }
                        }
                    }

                    // The reply carries the last segment of the inserted MediaStore URI, or null
                    // when the insert returned no URI.
                    saveResult.onSuccess { savedUriPath ->
                        withContext(Dispatchers.Main) {
                            result.success(savedUriPath)
                        }
                    }.onFailure { throwable ->
                        Log.e("MiscUtilsPlugin", "saveToAlbum failed: $throwable", throwable)
                        // Failures are logged and answered with null rather than an error. The
                        // Dart side therefore sees the same null for a blank URL, a failed insert
                        // and an exception.
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                    }
                }
            }

            "queryNotificationPermission" -> {
                Log.v("MiscUtilsPlugin", "queryNotificationPermission no need in android")
                result.success(null)
            }

            "getPHAssetURL" -> {
                Log.d("MiscUtilsPlugin", "getPHAssetURL no need in android")
                result.notImplemented()
            }

            "prepareNativeLog" -> {
                // logcat output is copied to a file on a new thread. dumpLogcat logs and returns
                // on its own failures, so the reply is always a null success.
                thread {
                    dumpLogcat()
                    postToMain { result.success(null) }
                }
            }

            "clearTempDirectory" -> {
                Log.d("MiscUtilsPlugin", "clearTempDirectory no need in android")
                result.success(null)
            }

            "crash" -> {
                CrashMaker.JAVA.crash()
                result.success(null)
            }

            "predictVideoRepair" -> {
                // Frame decoding and classification run on a new thread; every reply, including
                // the argument check, is posted back to the main looper.
                thread {
                try {
                    val arg = call.argument<String>("modelPath")
                    val encodeFps = call.argument<Double>("fps")
                    val frames = call.argument<List<ByteArray>>("frames") ?: emptyList()
                    // All three inputs are required, and an empty frame list counts as invalid.
                    if (arg == null || encodeFps == null || frames.isEmpty()) {
                        postToMain { result.error("ERR", "input args is invalid!", null) }
                    } else {
                        val enhancer2 = ImageQualityAnalyzer(appContext!!)
                        enhancer2.setModelDir(arg)
                        enhancer2.loadModel()
                        // Running totals for the five result slots that classifyVideo returns per
                        // frame; each slot is summed across all frames.
                        val boolResults = mutableListOf<Int>(0, 0, 0, 0, 0)
                        var bitmapWidth = 0
                        var bitmapHeight = 0
                        // release sits in a finally, so the analyzer is freed even when decoding
                        // or classification throws; the exception then reaches the outer catch.
                        try {
                        for (frame in frames) {
                            val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size)
                            enhancer2.setSourceImage(bitmap)

                            val results = enhancer2.classifyVideo()
                            boolResults[0] += results[0]
                            boolResults[1] += results[1]
                            boolResults[2] += results[2]
                            boolResults[3] += results[3]
                            boolResults[4] += results[4]
                            // Width and height are stored as long side and short side, so a
                            // 1080x1920 frame and a 1920x1080 frame count the same. Only the last
                            // frame's size is kept after the loop.
                            bitmapWidth = max(bitmap.width, bitmap.height)
                            bitmapHeight = min(bitmap.width, bitmap.height)
                        }

                        } finally {
                            enhancer2.release()
                        }

                        // Denoise is requested when slot 0's total does not exceed slot 1's.
                        // Totals 3 and 5 give true, and a tie also gives true.
                        val need2Denoise = boolResults[0] <= boolResults[1]
                        val need2Interpolation = false

                        // Enhancement applies only up to 1920 on the long side and 1080 on the
                        // short side; a 2560x1440 frame gives false.
                        val enhanceValue = bitmapWidth <= 1920 && bitmapHeight <= 1080

                        // The lighting code is 0 when slot 2 outweighs slots 3 and 4 combined,
                        // otherwise 1 when slot 3 beats slot 4, otherwise 2. Totals 4,1,2 give 0;
                        // 1,3,2 give 1; 1,2,2 give 2.
                        val frontValue = boolResults[2] > boolResults[3] + boolResults[4]
                        val backOutValue = boolResults[3] > boolResults[4]
                        val needDeLighting =
                            if (frontValue) 0 else if (backOutValue) 1 else 2

                        // frameInterpolation is true only for a frame rate of 16 or less, because
                        // need2Interpolation is fixed to false; 15.0 gives true and 24.0 gives
                        // false.
                        val map = mapOf<String, Any>(
                            "enhance" to enhanceValue,
                            "denoise" to need2Denoise,
                            "lighting" to needDeLighting,
                            "frameInterpolation" to (encodeFps <= 16 || need2Interpolation),
                        )
                        postToMain {
                            replyWithMap(result, map)
                        }
                    }
                } catch (ex: Exception) {
                    postToMain {
                        replyException(result, ex)
                    }
                }
                }
            }

            "thumbnailData" -> {
                // Arguments are read on the calling thread and the extraction runs on the fixed
                // pool. This catch only covers reading the arguments and queuing the task, for
                // example a RejectedExecutionException once the pool has been shut down.
                try {
                    val video = call.argument<String?>("video")
                    val format = call.argument<Int>("format")
                    val maxh = call.argument<Int>("maxh")
                    val maxw = call.argument<Int>("maxw")
                    val timeMs = call.argument<Int>("timeMs")
                    val quality = call.argument<Int>("quality")
                    executor.execute {
                        buildThumbnailAsync(
                            video, format, maxh, maxw, timeMs, quality,
                            result
                        )
                    }
                } catch (ex: Exception) {
                    postToMain {
                        replyThumbnailFailure(result, ex)
                    }
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Records the AI-tracking choice in BootstrapTracker and fetches VenusLive on the calling
     * thread. It then configures the models on a fresh HandlerThread, so the caller is not
     * blocked. The thread quits safely after the posted work finishes, so each call creates and
     * ends its own thread.
     */
    fun initVenus(enableAiTracking: Boolean) {
        BootstrapTracker.decision = enableAiTracking
        val handlerThread = HandlerThread("venus")
        handlerThread.start()
        val venusThread = Handler(handlerThread.looper)
        val venusLive = VenusLiveHolder.getVenusLive()

        venusThread.post {
            configureVenusModels(venusLive, enableAiTracking)
            handlerThread.quitSafely()
        }
    }

    /**
     * Worker-side wrapper that force-unwraps every argument. A missing one throws a
     * NullPointerException, which is turned into an error reply; both outcomes are posted to the
     * main looper.
     */
    private fun buildThumbnailAsync(
        video: String?,
        format: Int?,
        maxh: Int?,
        maxw: Int?,
        timeMs: Int?,
        quality: Int?,
        result: Result
    ) {
        try {
            val data = buildThumbnailData2(video!!, format!!, maxh!!, maxw!!, timeMs!!, quality!!)
            postToMain { replySuccess(result, data) }
        } catch (e: Exception) {
            postToMain { replyFailure(result, e) }
        }
    }

    /**
     * Extracts one frame and encodes it as JPEG at the given quality, which Bitmap.compress takes
     * in the range 0 to 100. format is only logged, so the output is JPEG for every format value.
     * A null frame from extractVideoFrame makes the assertion throw, and buildThumbnailAsync
     * reports that as an error.
     */
    fun buildThumbnailData2(
        video: String,
        format: Int,
        maxh: Int,
        maxw: Int,
        timeMs: Int,
        quality: Int
    ): ByteArray {
        Log.d(
            "MiscUtilsPlugin",
            String.format(
                "buildThumbnailData( format:%d, maxh:%d, maxw:%d, timeMs:%d, quality:%d )",
                format, maxh, maxw, timeMs, quality
            )
        )
        val bitmap = extractVideoFrame(video, maxh, maxw, timeMs)
        val stream = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        // The bitmap is recycled only after compress has written all its bytes into the stream.
        bitmap.recycle()
        return stream.toByteArray()
    }

    /**
     * Chooses how to open the source from its prefix, then takes the frame at timeMs. timeMs is
     * converted to microseconds as a Long, so large millisecond values do not overflow Int.
     * Returns null when the source cannot be opened or gives no frame, because argument and
     * runtime errors are caught and only printed.
     */
    fun extractVideoFrame(video: String, maxHeight: Int, maxWidth: Int, timeMs: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        try {
            if (video.startsWith("assets://")) {
                val path = video.replace("assets://", "")
                val fileDescriptor = AppContextHolder.getContext().assets.openFd(path)

                // The asset descriptor is closed right after setDataSource; the retriever only
                // needs it open while that call runs.
                fileDescriptor.use {
                    retriever.setDataSource(
                        fileDescriptor.fileDescriptor,
                        fileDescriptor.startOffset,
                        fileDescriptor.length
                    )
                }
            } else if (video.startsWith("/")) {
                retriever.setDataSource(video)
            } else if (video.startsWith("file://")) {
                val vidPath = video.substring(7)
                retriever.setDataSource(vidPath)
            } else if (video.startsWith("content://")) {
                retriever.setDataSource(AppContextHolder.getContext(), video.toUri())
            } else if (video.startsWith("asset/")) {
                // Flutter asset paths are copied to the cache first; when the context or binding
                // is missing, this branch sets no data source.
                if (appContext != null && pluginBinding != null) {
                    val assetFilePathBySubpath = pluginBinding!!.flutterAssets.getAssetFilePathBySubpath(video)
                    val filePath: String =
                        FlutterAssetCache.copyToCache(appContext!!, assetFilePathBySubpath!!)
                    retriever.setDataSource(filePath)
                }
            } else {
                // Any other string, such as a remote URL, is passed with an empty header map.
                retriever.setDataSource(video, HashMap())
            }

            // Zero for both limits returns the frame at full size. When both limits are set,
            // getScaledFrameAtTime uses the nearest sync frame, so the image may come from
            // slightly before or after timeMs.
            if (maxHeight == 0 && maxWidth == 0) {
                bitmap = retriever.getFrameAtTime(timeMs * 1000L)
            } else if (maxHeight != 0 && maxWidth != 0) {
                // Frame at timeMs, scaled to fit maxWidth x maxHeight
                bitmap = retriever.getScaledFrameAtTime(
                    timeMs * 1000L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    maxWidth,
                    maxHeight
                )
            } else {
                // Only one limit is set, so the full frame is scaled to that limit while keeping
                // its aspect ratio.
                bitmap = retriever.getFrameAtTime(timeMs * 1000L)
                if (bitmap != null) {
                    val bitmapWidth = bitmap.width
                    val bitmapHeight = bitmap.height
                    val availableWidth: Int
                    val availableHeight: Int
                    // For a 1920x1080 frame, maxWidth 480 alone gives 480x270, and maxHeight 360
                    // alone gives 640x360.
                    if (maxWidth != 0) {
                        availableWidth = maxWidth
                        availableHeight = Math.round(
                            maxWidth.toFloat() / bitmapWidth.toFloat() * bitmapHeight
                        )
                    } else {
                        availableWidth = Math.round(
                            maxHeight.toFloat() / bitmapHeight.toFloat() * bitmapWidth
                        )
                        availableHeight = maxHeight
                    }
                    Log.d(
                        "MiscUtilsPlugin", String.format(
                            "original w:%d, h:%d => %d, %d",
                            bitmapWidth, bitmapHeight, availableWidth, availableHeight
                        )
                    )
                    // Filtering is enabled for the resize; the full-size frame is not recycled
                    // here.
                    bitmap = Bitmap.createScaledBitmap(bitmap, availableWidth, availableHeight, true)
                }
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (re: RuntimeException) {
            re.printStackTrace()
        } finally {
            try {
                // release runs on every path, and errors from it are printed instead of replacing
                // the return value.
                retriever.release()
            } catch (ex: RuntimeException) {
                // Ignore failures while cleaning up
                ex.printStackTrace()
            }
        }
        return bitmap
    }

    /**
     * Casts the host activity to FlutterActivity, so a different activity type throws
     * ClassCastException. The handler is set again on the channel, and MediaHelper gets the
     * activity it lacked on engine attach.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        channel!!.setMethodCallHandler(this)
        if (mediaHelper != null) {
            mediaHelper!!.setActivity(activity)
        }
    }

    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Writes the output of logcat -d, which dumps the current buffer and exits, into logcat.log
     * under the cache's PFLog/Android folder. Any earlier file is replaced. Each stage logs and
     * returns on failure, so nothing is thrown to the caller.
     */
    fun dumpLogcat() {
        var folderPath = ""

        try {
            folderPath = (AppContextHolder.getContext().cacheDir.toString() + File.separator + "PFLog" + File.separator
                    + "Android" + File.separator)

            val logFile = File(folderPath)
            if (!logFile.exists()) {
                logFile.mkdirs()
            }

        } catch (ex: Exception) {
            Log.e("MiscUtilsPlugin", "[dumpLogcat] Create Folder Fail! ($folderPath)", ex)
            return
        }

        // exec splits the command on spaces and runs it without a shell; -v time prefixes each log
        // line with a timestamp.
        val process = try {
            Runtime.getRuntime().exec("logcat -d -v time")
        } catch (ex: Exception) {
            Log.e("MiscUtilsPlugin", "[dumpLogcat] Exec Logcat Fail!", ex)
            return
        }

        val logFile = File(folderPath, "logcat.log")
        try {
            // The old log is deleted first, so the new dump never follows an earlier one. A failed
            // createNewFile is only logged, and the write below still tries to open the file.
            if (logFile.exists()) {
                logFile.delete()
            }

            if (!logFile.exists()) {
                val ret = logFile.createNewFile()
                if (!ret) {
                    Log.e("MiscUtilsPlugin", "[dumpLogcat] Create File Fail!")
                }
            }
        } catch (ex: Exception) {
            Log.e("MiscUtilsPlugin", "[dumpLogcat] Create Exception", ex)
            return
        }

        val buffer = ByteArray(4096)
        try {
            // Copies in 4096-byte chunks until read returns -1; both streams are closed by use
            // even if a write fails.
            process.inputStream.use { input ->
                FileOutputStream(logFile).use { output ->
                    var bytesRead: Int
                    while ((input.read(buffer).also { bytesRead = it }) != -1) {
                        output.write(buffer, 0, bytesRead)
                    }
                    output.flush()
                }
            }

            Log.d("MiscUtilsPlugin", "[dumpLogcat] dumpLogcat success ($folderPath)")

        } catch (ex: Exception) {
            Log.e("MiscUtilsPlugin", "[dumpLogcat] Write File Exception!", ex)
        }
    }

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. Work runs on the
     * Default dispatcher, and the scope is cancelled on engine detach.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Thread pool for thumbnail extraction with one thread per available processor; it is shut
     * down on engine detach.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors()
    )

    /**
     * Case-insensitive scheme check; anything else is treated by downloadToCache as a local file
     * path.
     */
    fun isHttpUrl(value: String): Boolean {
        val normalized = value.lowercase(Locale.US)
        return normalized.startsWith("http://") || normalized.startsWith("https://")
    }

    /**
     * Builds the cache file name for a download. The URI's last path segment gives the default
     * name and the extension, with mp4 or jpg as fallback. A caller-supplied name is cut to its
     * final path component, rejected if empty or "." or "..", and given the extension when it has
     * none. With last segment clip.mov, no fileName gives clip.mov, fileName holiday gives
     * holiday.mov, and fileName a/b.png gives b.png.
     */
    fun resolveFileName(uri: Uri, fileName: String?, isVideo: Boolean): String {
        val candidate = uri.lastPathSegment?.substringAfterLast('/')?.trim()
        val ext = candidate
            ?.substringAfterLast('.', "")
            ?.takeIf { it.isNotEmpty() }
            ?: if (isVideo) "mp4" else "jpg"
        // The fallback base name is used only when the URI has no usable last segment. A segment
        // without a dot, such as clip, is returned as is, with no extension added.
        val base = candidate
            ?.takeIf { it.isNotEmpty() }
            ?: "downloaded_${if (isVideo) "video" else "image"}.$ext"
        val providedName = fileName
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { File(it).name.trim() }
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }

        if (providedName == null) {
            return base
        }

        val hasExtension = providedName.substringAfterLast('.', "").isNotEmpty()
        return if (!hasExtension || providedName.endsWith(".")) {
            "$providedName.$ext"
        } else {
            providedName
        }
    }

    /**
     * Returns the file to insert and whether it is a temporary download. Non-HTTP input is treated
     * as a local path and returned untouched with false. HTTP input is downloaded into a new
     * UUID-named cache folder, so concurrent saves never share a folder; if the download fails,
     * the folder is removed and the error rethrown.
     */
    private fun downloadToCache(url: String, fileName: String?, isVideo: Boolean): Pair<File, Boolean> {
        if (!isHttpUrl(url)) {
            return Pair(File(url), false)
        }

        val cacheDir = File(AppContextHolder.getContext().cacheDir, "save_to_album_${UUID.randomUUID()}")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val uri = url.toUri()
        val name = resolveFileName(uri, fileName, isVideo)
        val file = File(cacheDir, name)

        try {
            URL(url).openStream().use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            cacheDir.deleteRecursively()
            throw e
        }

        return Pair(file, true)
    }

    /**
     * Creates a MediaStore row under DCIM/albumName and copies the file's bytes into it;
     * VOLUME_EXTERNAL_PRIMARY and RELATIVE_PATH need API level 29. Videos are always labelled
     * video/mp4. Images are typed by extension, with unknown ones treated as JPEG, so photo.PNG
     * becomes image/png.
     */
    private fun insertIntoAlbum(file: File, albumName: String?, isVideo: Boolean): String? {
        val resolver = AppContextHolder.getContext().contentResolver
        val collection = if (isVideo) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val mimeType = if (isVideo) {
            "video/mp4"
        } else {
            when (file.extension.lowercase(Locale.ROOT)) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                "heic", "heif" -> "image/heic"
                else -> "image/jpeg"
            }
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, dcimPath + albumName)
        }

        // A failed insert returns null, which saveToAlbum passes on to Dart. The value returned at
        // the end is the URI's last segment, which is the row ID for MediaStore content URIs.
        val insertedUri = resolver.insert(collection, values) ?: return null
        resolver.openOutputStream(insertedUri)?.let { output ->
            file.inputStream().use { input ->
                output.use {
                    input.copyTo(it)
                }
            }
        }

        return insertedUri.lastPathSegment
    }

    /**
     * Restricting the intent to one package means no chooser is shown. If that app is not
     * installed, startActivity throws and launchShareIntent only logs it.
     */
    fun shareToInstagram(path: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            `package` = "com.instagram.android"
        }
        launchShareIntent(intent, path)
    }

    /**
     * Same as shareToInstagram, with the package taken from tiktokPackage.
     */
    fun shareToTikTok(path: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            `package` = tiktokPackage
        }
        launchShareIntent(intent, path)
    }

    fun launchShareIntent(intent: Intent, path: String?) {
        try {
            // uri - 指定文件路徑的 uri
            var uri = Uri.fromFile(path?.let { File(it) })
            uri = UriConverter.convertToContentUri(uri)
            intent.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                setDataAndType(uri, "video/*")
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            appContext?.startActivity(intent)
        } catch (e: Exception) {
            Log.e("MiscUtilsPlugin", e.toString())
        }
    }

    /**
     * Asks the Dart side to show its permission dialog over the same channel; it does nothing once
     * the channel has been cleared on engine detach.
     */
    fun showPermissionDialog() {
        channel?.invokeMethod("askPermissionDialog", null)
    }
}
