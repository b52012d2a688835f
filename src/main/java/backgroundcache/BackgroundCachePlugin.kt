/*
 * Exposes native mask generation to Flutter through a method channel for commands and an event
 * channel for streamed values, both registered when the engine attaches and released when it
 * detaches. A startCache call resolves its source to a real file path and reads the media item
 * from it. A media type of 1 takes a video path that streams callback values to the current event
 * sink, and a type of 0 takes an image path that scales the picture into a 416 by 416 box, turns
 * it into bytes and generates the mask from them. Each path replies 0 on success and -1 on
 * failure, while bad input ends in a named error. The sink is shared state set by onListen and
 * cleared by onCancel, so values reach Dart only while it listens.
 */
package backgroundcache

import android.net.Uri
import android.util.Log
import app.context.AppContextHolder
import app.log.UriPaths
import app.mask.MaskGenerator
import app.media2.AssetCache
import app.media2.BitmapUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import media.MediaMetadataRetrieverUtil
import java.io.File

class BackgroundCachePlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    private var channel: MethodChannel? = null

    private var progressChannel: EventChannel? = null

    /**
     * Null until Dart subscribes and again after a cancel; senders use a safe call, so values sent
     * with no listener are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    companion object {
        private const val TAG = "BackgroundCachePlugin"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/background_cache")
        channel?.setMethodCallHandler(this)
        progressChannel =
            EventChannel(binding.binaryMessenger, "plugins.ycvbeauty/background_cache_progress")
        progressChannel?.setStreamHandler(this)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        progressChannel?.setStreamHandler(null)
        progressChannel = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startCache" -> {
                startCache(call, result)
            }

            "cancelAllCache" -> {
                // Replies true unconditionally once cancelVideoTask returns.
                MaskGenerator.cancelVideoTask()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    // 等比缩放到 maxWidth x maxHeight 以内，计算出的边长向下取 16 的倍数且至少为 1
    private fun fitSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int): Pair<Int, Int> {
        val ratio = width.toDouble() / height
        val maxRatio = maxWidth.toDouble() / maxHeight
        // A source wider than the box fixes the width: 1920x1080 has a ratio of about 1.78 against
        // 1.0, so the width is 416 and the height is 416/1.78 = 234, floored to 224; a 1080x1920
        // source mirrors this to 224x416. Only the computed side is floored, and the fixed side
        // stays at the maximum.
        return if (ratio > maxRatio) {
            Pair(maxWidth, ((maxWidth / ratio).toInt().div(16) * 16).coerceAtLeast(1))
        } else {
            Pair(((maxHeight * ratio).toInt().div(16) * 16).coerceAtLeast(1), maxHeight)
        }
    }

    private fun startCache(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Missing duration and start default to 0.0 and sourceType to "local"; these, type and
        // uuid feed only the logs and error messages here.
        val duration =
            (call.argument<Double>("duration") ?: 0.0)
        val source = call.argument<String>("source")
        val sourceType = call.argument<String>("sourceType") ?: "local"
        val filePath = call.argument<String>("filePath")
        val start = call.argument<Double>("start") ?: 0.0
        val type = call.argument<String>("type")
        val uuid = call.argument<String>("uuid")
        // Both source and filePath are required, and each missing one ends the call with its own
        // error code before any file work.
        if (source == null) {
            result.error("source_null", "source is null", null)
            return
        }
        if (filePath == null) {
            result.error("filePath_null", "filePath is null", null)
            return
        }
        
        // assets 资源与 Uri 来源分别解析为真实路径
        val realPath =
            if (source.startsWith("assets")) {
                // Sources starting with "assets" are copied into the cache to get a file path;
                // anything else is parsed as a Uri and mapped to a path.
                AssetCache.copyToCache(AppContextHolder.getApplicationContext(), source)
            } else {
                UriPaths.toPath(AppContextHolder.getApplicationContext(), Uri.parse(source))
            }
        // Null and empty paths are both rejected.
        if (realPath.isNullOrEmpty()) {
            result.error("path_null", "real path is null: $source", null)
            return
        }
        val media = MediaMetadataRetrieverUtil.getLocalMediaItem(realPath)
        if (media == null) {
            result.error("media is null", "source: $source, source type: $sourceType", null)
            return
        }
        
        // Taking the start time here lets the video completion callback log how long generation
        // took.
        val startTime = System.currentTimeMillis()
        Log.d(TAG, "startCache begin: uuid=$uuid, type=$type, sourceType=$sourceType, start=$start, duration=$duration, mask=$filePath, real=$realPath")
        
        if (media.mediaType == 1L) {
            // The first callback forwards each value to Flutter on the main thread, where channel
            // messages are sent; the second receives a success flag once generation ends.
            MaskGenerator.generateVideoMask(realPath, filePath, {
                AppContextHolder.runOnMainThread {
                    eventSink?.success(it)
                }
            }, {
                val endTime = System.currentTimeMillis()
                val costMs = endTime - startTime
                val costSeconds = costMs / 1000.0
                
                // 获取生成的文件大小
                val maskFile = File(filePath)
                // Size falls back to 0 when no file was written, so the log line still prints.
                val fileSize = if (maskFile.exists()) maskFile.length() else 0L
                
                Log.d(TAG, "startCache done: uuid=$uuid, success=$it, cost=${costMs}ms (${String.format("%.2f", costSeconds)}s), fileSize=$fileSize bytes, path=$filePath")
                
                // On failure any partial mask file is deleted so no incomplete output stays at
                // filePath, and the call answers -1; success answers 0.
                val code = if (!it) {
                    if (maskFile.exists()) {
                        maskFile.delete()
                    }
                    -1
                } else 0
                result.success(code)
            })
        } else if (media.mediaType == 0L) {
            // Non-positive sizes are rejected here because fitSize divides by the height.
            if (media.width <= 0 || media.height <= 0) {
                result.error(
                    "invalid_media_size",
                    "invalid media size: ${media.width}x${media.height}, source: $source",
                    null
                )
                return
            }
            // A 4000x3000 photo has a ratio of 1.33, above 1, so it becomes 416 wide and 416/1.33
            // = 312 high, floored to 304.
            val fitSize = fitSize(media.width, media.height, 416, 416)
            val mediaWidth = fitSize.first
            val mediaHeight = fitSize.second
            // The bitmap is decoded at the fitted size, and the same width and height go to
            // generateMask so the bytes are read with matching dimensions.
            val bitmap = BitmapUtils.createBitmap2(
                AppContextHolder.getApplicationContext(),
                realPath,
                mediaWidth,
                mediaHeight
            )
            if (bitmap == null) {
                result.error(
                    "bitmap_error",
                    "source: $source, wrong source type: $sourceType",
                    null
                )
                return
            }
            // The remaining buffer bytes are copied into an array first, so the bitmap can be
            // recycled before mask generation starts.
            val byteBuffer = BitmapUtils.toByteBuffer(bitmap)
            val data = ByteArray(byteBuffer.remaining())
            byteBuffer.get(data)
            bitmap.recycle()
            MaskGenerator.generateMask(
                AppContextHolder.getApplicationContext(),
                data,
                mediaWidth,
                mediaHeight,
                filePath
            ) {
                // Unlike the video path, this path streams no values and deletes no file on
                // failure.
                val code = if (it) 0 else -1
                result.success(code)
            }
        } else {
            // Any media type other than 0 or 1 ends in this error.
            result.error(
                "error_type",
                "source: $source, wrong source type: $sourceType",
                null
            )
        }
    }
}
