/*
 * Reads size, type, rotation and timing metadata for images and videos and returns it either as a
 * JSON string or as a MediaFormat or Boolean. Images are opened twice through the content
 * resolver: once for the EXIF orientation, and once to decode only the bitmap bounds. Videos are
 * read with MediaMetadataRetriever, and the data source is picked from the path prefix. When a
 * frame rate is requested, getVideoInfo calls getVideoFormat, which opens the media again with
 * MediaExtractor. isVideoSupported compares the chosen track's mime against VIDEO_MIME_TYPES. No
 * mutable state is shared between calls.
 */
package media

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import app.media.MediaUriBuilder
import app.log.Logger
import app.media2.FlutterAssetCache
import app.context.AppContextHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object MediaAlbumHelper {
    /**
     * Turns any exception from extractMetadata into null, so callers handle a failing key the same
     * way as an absent one.
     */
    fun readMetadata(metaKey: Int, mmr: MediaMetadataRetriever): String? {
        var value: String? = null
        try {
            value = mmr.extractMetadata(metaKey)
        } catch (e: Exception) {

        }
        return value
    }

    /**
     * Returns "{}" when context is null or the path is null or empty. The stream is reopened for
     * the bounds pass because ExifInterface has already consumed the first one.
     */
    fun getImageInfo(context: Context?, imgPath: String?): String {
        val json = JSONObject()
        if (context != null && imgPath != null && imgPath.isNotEmpty()) {
            try {
                val uri = Uri.parse(imgPath!!)
                // Stays 0 when the resolver returns no stream, which leads to a rotation of 0.
                var orientation = 0
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val res = ExifInterface(stream)
                    orientation = res.getAttributeInt("Orientation", 0)
                }
                var rotationDegrees = 0
                // Transpose and transverse count as rotations of 90 and 270, and a vertical flip
                // counts as 180. A horizontal flip and any unknown value fall to the else branch
                // and give 0.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> rotationDegrees = 90
                    ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> rotationDegrees = 180
                    ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> rotationDegrees = 270
                    else -> {}
                }

                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(stream, null, options)

                    json.put("path", imgPath)
                    json.put("mimetype", context.contentResolver.getType(uri) ?: "")
                    // Non-positive sizes become "" and also make isfileexist false. Width and
                    // height are strings here, while orientation is put as an int.
                    json.put("width", if (options.outWidth > 0) options.outWidth.toString() else "")
                    json.put("height", if (options.outHeight > 0) options.outHeight.toString() else "")
                    json.put("duration", "")
                    json.put("framerate", "")
                    json.put("orientation", rotationDegrees)
                    json.put("isfileexist", options.outWidth > 0 && options.outHeight > 0)
                } ?: run {
                    json.put("path", imgPath)
                    json.put("isfileexist", false)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                json.put("path", imgPath)
                json.put("isfileexist", false)
            }
        }
        return json.toString()
    }

    /**
     * Returns null for null or empty input, when the resolver throws, or when it reports no type.
     */
    fun getMimeType(context: Context?, imgPath: String?): String? {
        var mimetype: String? = null
        if (context != null && imgPath != null && imgPath.isNotEmpty()) {
            try {
                mimetype = context.contentResolver.getType(Uri.parse(imgPath!!))
            } catch (e: Exception) {

            }
        }
        return mimetype
    }

    fun getVideoInfo(context: Context?, videoPath: String?, getFramerate: Boolean?, flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null): String {
        Logger.debug("MediaFormatUtils", "getVidInfo: $videoPath, detail $getFramerate")
        val mmr = MediaMetadataRetriever()
        var isFileExist = true

        var author: String? = null
        var date: String? = null
        var mimentType: String? = null
        var width: String? = null
        var height: String? = null
        var location: String? = null
        var duration: String? = null
        var orientation: String? = null
        var framerate: String? = null

        try {
            if (videoPath != null && videoPath.startsWith("assets://")) {
                val assetFd = context?.assets?.openFd(videoPath.replaceFirst("assets://", ""))
                assetFd?.use {
                    mmr.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            }
            else if (videoPath != null && videoPath.startsWith("/")) {
                mmr.setDataSource(videoPath)
            }
            else if (videoPath != null && videoPath.startsWith("asset/")) {
                if (context != null && flutterPluginBinding != null) {
                    val key = flutterPluginBinding!!.getFlutterAssets().getAssetFilePathBySubpath(videoPath)
                    mmr.setDataSource(FlutterAssetCache.copyToCache(context, key))
                }
            }
            else {
                if (videoPath != null && videoPath.startsWith("content://")) {
                    context?.contentResolver?.openAssetFileDescriptor(Uri.parse(videoPath), "r")?.use { dSource ->
                        mmr.setDataSource(dSource.fileDescriptor, dSource.startOffset, dSource.length)
                    } ?: run {
                        // Returns "" instead of JSON when the resolver gives no descriptor. The
                        // finally block still releases mmr.
                        return ""
                    }
                }
                else {
                    mmr.setDataSource(context, Uri.parse(videoPath))
                }
            }

            author = readMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR, mmr)
            date = readMetadata(MediaMetadataRetriever.METADATA_KEY_DATE, mmr)
            // Reformats a date such as yyyyMMdd'T'HHmmss.SSS into yyyy-MM-dd HH:mm:ss. A null date
            // or any other pattern throws here and is caught, so the raw string or null is kept.
            try {
                val from = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.getDefault())
                val parsedDate = from.parse(date)
                val to = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                date = to.format(parsedDate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mimentType = readMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mmr)
            location = readMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION, mmr)
            duration = readMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION, mmr)
            width = readMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, mmr)
            height = readMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, mmr)
            orientation = readMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, mmr)
            // Opens the media a second time through MediaExtractor and passes no id, so no
            // fallback uri is tried. A null videoPath makes !! throw, and the inner catch handles
            // it, leaving framerate null.
            if (getFramerate == true) {
                try {
                    val format = getVideoFormat(context, null, videoPath!!)
                    if (format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        framerate = format.getInteger(MediaFormat.KEY_FRAME_RATE).toString()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            // A data source failure lands here. Values read before the exception are kept, and the
            // JSON is still built.
            isFileExist = false
        } finally {
            mmr.release()
        }

        // Every missing value is written as "" so all keys are always present. isfileexist is a
        // Boolean.
        val json = JSONObject()
        try {
            json.put("path", videoPath ?: "")
            json.put("mimetype", mimentType ?: "")
            json.put("author", author ?: "")
            json.put("date", date ?: "")
            json.put("width", width ?: "")
            json.put("height", height ?: "")
            json.put("location", location ?: "")
            json.put("framerate", framerate ?: "")
            json.put("duration", duration ?: "")
            json.put("orientation", orientation ?: "")
            json.put("isfileexist", isFileExist)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return json.toString()
    }

    /**
     * isVideoSupported matches against this list exactly, so a mime with parameters or any type
     * not listed counts as unsupported.
     */
    val VIDEO_MIME_TYPES = listOf(
        "video/mp4",
        "video/ext-mp4",
        "video/x-matroska",
        "video/3gpp",
        "video/3gpp2",
        "video/avc",
        "video/hevc",
        "video/mp4v-es",
        "video/x-vnd.on2.vp8",
        "video/x-vnd.on2.vp9",
    )

    /**
     * Returns null when there is no duration key or on any Throwable. A non-numeric duration
     * throws NumberFormatException in toLong, which is caught, so the result is null. An
     * IOException from setDataSource is only logged, and extraction is still attempted.
     */
    fun getVideoDuration(context: Context?, path: String): Long? {
        Logger.debug("MediaFormatUtils", "getVideoDuration: $path")
        var durationInMillis: Long? = null
        var mmr: MediaMetadataRetriever? = null
        try {
            mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, Uri.parse(path))
            } catch (e: IOException) {
                Logger.error("MediaFormatUtils", "MediaExtractor: $e")
            }
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (duration != null) {
                durationInMillis = duration.toLong()
            }
        } catch (e: Throwable) {
            Logger.exception("MediaFormatUtils", "getVideoDuration: ", e)
        } finally {
            mmr?.release()
        }
        return durationInMillis
    }

    /**
     * The primary sources use AppContextHolder's context. The context parameter is used only in
     * the id fallback. Returns null when setup fails before any track is read or when the media
     * has no tracks.
     */
    fun getVideoFormat(context: Context?, id: String?, path: String): MediaFormat? {
        Logger.debug("MediaFormatUtils", "getVideoFormat: $path")
        var extractor: MediaExtractor? = null
        var videoFormat: MediaFormat? = null
        var afd: AssetFileDescriptor? = null
        try {
            extractor = MediaExtractor()
            try {
                if (path.startsWith("assets://")) {
                    val assetKey = path.replaceFirst("assets://", "")
                    val assetFd = AppContextHolder.getContext().assets.openFd(assetKey)
                    assetFd.use { extractor.setDataSource(it) }
                } else if (path.startsWith("/")) {
                    extractor.setDataSource(path)
                } else {
                    extractor.setDataSource(AppContextHolder.getContext(), Uri.parse(path), null)
                }
            } catch (e: IOException) {
                Logger.warn("MediaFormatUtils", "isVideoSupported: $e")

                // Only an IOException from the primary source triggers this path, and only when an
                // id is supplied. The uri is built from the id and opened read-only.
                if (id != null) {
                    try {
                        val uri = MediaUriBuilder.buildMediaUri(1, id.toLong())
                        afd = context?.contentResolver?.openAssetFileDescriptor(uri, "r")
                        if (afd != null) {
                            // afd stays open until the finally block because the extractor reads
                            // from it.
                            extractor.setDataSource(afd)
                        }
                    } catch (e: FileNotFoundException) {
                        Logger.error("MediaFormatUtils", "Fallback Q fail, $e")
                    }
                }
            }

            // Stops at the first video track; otherwise the last track's format is kept
            val trackCount = extractor.trackCount
            for (i in 0 until trackCount) {
                val format  = extractor.getTrackFormat(i)
                videoFormat = format
                val mime    = format.getString(MediaFormat.KEY_MIME)
                // A track with no mime makes !! throw. The outer catch then handles it, and the
                // method returns that track's format, since videoFormat was already assigned.
                if ((mime?.startsWith("video/"))!!) {
                    break
                }
            }
        } catch (e: Throwable) {
            Logger.exception("MediaFormatUtils", "isVideoSupported: ", e)
        } finally {
            extractor?.release()
            // runCatching keeps a close failure from escaping the finally block.
            runCatching { afd?.close() }
        }
        return videoFormat
    }

    /**
     * Returns true only when the chosen track's mime is in VIDEO_MIME_TYPES. For example,
     * "video/hevc" gives true. An audio-only file returns its last track's audio mime, which gives
     * false.
     */
    fun isVideoSupported(context: Context?, id: String?, path: String): Boolean {
        Logger.debug("MediaFormatUtils", "File path: $path")
        val videoFormat = getVideoFormat(context, id, path)
        val mime = videoFormat?.getString(MediaFormat.KEY_MIME)

        return if (mime != null && mime in VIDEO_MIME_TYPES) {
            true
        } else {
            false
        }
    }
}
