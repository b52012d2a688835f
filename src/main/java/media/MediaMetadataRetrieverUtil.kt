package media

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.LruCache
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import app.context.AppContextHolder
import app.log.Logger
import model.MediaInfo
import java.io.File
import java.io.IOException
import java.util.Locale

object MediaMetadataRetrieverUtil {
    /**
     * Holds at most 30 entries and drops the least recently used. Image and video lookups share
     * it, and image entries store duration 0. For a real file the key has lastModified appended,
     * so a rewritten file misses its old entry.
     */
    private val cache = LruCache<String, InfoCache>(30)

    /**
     * Opens the URI read-only and closes it straight away. A null descriptor or any exception
     * yields false, so callers use this as an openability probe.
     */
    fun isUriOpenable(uri: Uri): Boolean = try {
        AppContextHolder.get().contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } == true
    } catch (e: Exception) {
        false
    }

    /**
     * Media 扩展信息缓存
     */
    data class InfoCache(
        val width: Int,
        val height: Int,
        val duration: Long = 0,
        val rotation: Int = 0
    )

    /**
     * 提取图片/资产的 Exif 方向信息
     */
    fun getExifOrientationFromPath(path: String?, defaultValue: Int = 0): Int {
        if (path.isNullOrEmpty()) return defaultValue
        return try {
            val exif = if (!path.startsWith("assets://")) {
                ExifInterface(path)
            } else {
                val assetPath = path.replace("assets://", "")
                AppContextHolder.get().assets.open(assetPath).use { ExifInterface(it) }
            }
            // Returns the raw EXIF orientation code, or defaultValue when the tag is absent.
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, defaultValue)
        } catch (e: RuntimeException) {
            Logger.error("MediaMetadataRetrieverUtil", "extractExifOrientationFromFilepath: $path", e)
            defaultValue
        } catch (e: IOException) {
            Logger.error("MediaMetadataRetrieverUtil", "extractExifOrientationFromFilepath: $path", e)
            defaultValue
        }
    }

    /**
     * 从内容 Uri 提取图片/资产的 Exif 方向信息
     */
    fun getExifOrientationFromUri(context: Context?, uri: Uri?, defaultValue: Int = 0): Int {
        if (context == null || uri == null) return defaultValue
        return try {
            // A null stream from the resolver also falls back to defaultValue.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, defaultValue)
            } ?: defaultValue
        } catch (e: RuntimeException) {
            Logger.error("MediaMetadataRetrieverUtil", "extractExifOrientationFromUri: $uri", e)
            defaultValue
        } catch (e: IOException) {
            Logger.error("MediaMetadataRetrieverUtil", "extractExifOrientationFromUri: $uri", e)
            defaultValue
        }
    }

    /**
     * 提取视频/资产的元数据信息
     * @param path 文件或资产路径
     * @param key 元数据键值 (MediaMetadataRetriever.METADATA_KEY_*)
     * @param defaultValue 提取失败时的默认值
     * @return 提取的元数据字符串
     */
    fun getMetadataFromPath(path: String, key: Int, defaultValue: String?): String? {
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        // Starts as defaultValue, so a thrown error returns it. A successful call that finds no
        // such key replaces it with extractMetadata's null.
        var result: String? = defaultValue
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            if (path.startsWith("assets://")) {
                val assetPath = path.replace("assets://", "")
                // Assets are passed as a descriptor with an offset and length because they sit
                // inside the package file; use closes the descriptor once setDataSource returns.
                AppContextHolder.get().assets.openFd(assetPath).use { afd ->
                    mediaMetadataRetriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
            } else {
                mediaMetadataRetriever.setDataSource(path)
            }
            result = mediaMetadataRetriever.extractMetadata(key)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Release runs on every path, and any failure it throws is swallowed so it cannot
            // replace the result.
            runCatching { mediaMetadataRetriever?.release() }
        }
        return result
    }

    /**
     * 提取视频/资产的元数据信息 (Uri)
     */
    private fun getMetadataFromUri(context: Context, uri: Uri, key: Int, defaultValue: String?): String? {
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        var result: String? = defaultValue
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            // Only RuntimeException is caught here, so the defaultValue is returned for failures
            // of that kind.
            mediaMetadataRetriever.setDataSource(context, uri)
            result = mediaMetadataRetriever.extractMetadata(key)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            runCatching { mediaMetadataRetriever?.release() }
        }
        return result
    }

    /**
     * 通过ID查找媒体文件URI，依次尝试视频、图片和音频
     */
    fun findMediaUriById(id: String): Uri? {
        // A non-numeric ID returns null before any provider is touched.
        val mediaId = id.toLongOrNull() ?: return null

        // The same numeric ID is appended to the video, image and audio collections in that order,
        // and the first URI that opens wins.
        val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId)
        if (isUriOpenable(videoUri)) return videoUri

        val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
        if (isUriOpenable(imageUri)) return imageUri

        val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId)
        if (isUriOpenable(audioUri)) return audioUri

        return null
    }

    /**
     * 获取图片/资产的媒体项信息
     */
    fun getImageMediaItem(filePath: String?): MediaInfo? {
        if (filePath.isNullOrEmpty()) return null
        val file = File(filePath)
        val item = MediaInfo()
        // 0 表示图片
        item.mediaType = 0L
        // Asset paths are kept verbatim, while other paths are normalised by File.
        val path = if (filePath.startsWith("assets://")) filePath else file.path
        item.path = path
        // For "/sdcard/a.jpg" last modified at 5000 the key is "/sdcard/a.jpg5000". Asset paths
        // are not files on disk, so they use the path alone.
        val fullPath = if (File(path).exists()) path + File(path).lastModified() else path

        val imageInfo = cache.get(fullPath)
        if (imageInfo != null) {
            item.width = imageInfo.width
            item.height = imageInfo.height
            item.rotation = imageInfo.rotation
        } else {
            val options = BitmapFactory.Options().apply {
                // Reads only the header into outWidth and outHeight without allocating pixels. On
                // failure these stay at -1 and are clamped to 0 below.
                inJustDecodeBounds = true
            }
            if (filePath.startsWith("assets://")) {
                val assetPath = filePath.replace("assets://", "")
                // An asset read failure is logged and leaves the size at 0 instead of aborting.
                runCatching {
                    AppContextHolder.get().assets.open(assetPath).use { inputStream ->
                        BitmapFactory.decodeStream(inputStream, null, options)
                    }
                }.onFailure { e ->
                    Logger.error("MediaMetadataRetrieverUtil", "getImageMediaItem: $filePath", e)
                }
            } else {
                BitmapFactory.decodeFile(path, options)
            }
            val width = if (options.outWidth <= 0) 0 else options.outWidth
            val height = if (options.outHeight <= 0) 0 else options.outHeight
            val orientation = getExifOrientationFromPath(filePath)
            item.width = width
            item.height = height
            // Maps EXIF codes to negative degrees: 3 or 4 gives -180, 5 or 6 gives -270, 7 or 8
            // gives -90, and anything else gives 0. The flip carried by codes 2, 4, 5 and 7 is not
            // kept.
            item.rotation = when (orientation) {
                3, 4 -> -180
                5, 6 -> -270
                7, 8 -> -90
                else -> 0
            }
            // Even a 0x0 result is stored, so a later call with the same key skips decoding.
            cache.put(fullPath, InfoCache(item.width, item.height, 0, item.rotation))
        }
        return item
    }

    /**
     * 通过内容 Uri 获取图片的媒体项信息
     */
    fun getImageMediaItemByContentUri(path: String): MediaInfo? {
        // The MIME type comes from the ContentResolver. A content URI string is not an existing
        // file, so the cache key is the string itself.
        if (path.isEmpty()) return null
        val item = MediaInfo().apply {
            // 0 表示图片
            mediaType = 0L
            this.path = path
            mimeType = getMimeTypeByContentUri(path)
        }
        val cacheKey = if (File(path).exists()) {
            path + File(path).lastModified()
        } else {
            path
        }
        val imageInfo = cache.get(cacheKey)
        if (imageInfo != null) {
            item.width = imageInfo.width
            item.height = imageInfo.height
            item.rotation = imageInfo.rotation
        } else {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            runCatching {
                // A null stream from the resolver leaves outWidth and outHeight at their unset
                // values, which are clamped to 0 below.
                AppContextHolder.get().contentResolver.openInputStream(Uri.parse(path))?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream, null, options)
                }
            }.onFailure { e ->
                Logger.error("MediaMetadataRetrieverUtil", "getImageMediaItemByContentUri: $path", e)
            }
            val width = if (options.outWidth <= 0) 0 else options.outWidth
            val height = if (options.outHeight <= 0) 0 else options.outHeight
            // Opens the URI a second time, here to read EXIF orientation.
            val orientation = getExifOrientationFromUri(AppContextHolder.get(), Uri.parse(path))
            item.width = width
            item.height = height
            item.rotation = when (orientation) {
                3, 4 -> -180
                5, 6 -> -270
                7, 8 -> -90
                else -> 0
            }
            cache.put(cacheKey, InfoCache(item.width, item.height, 0, item.rotation))
        }
        return item
    }

    /**
     * 获取本地图片或视频的媒体项信息
     */
    fun getLocalMediaItem(mediaRef: String?): MediaInfo? {
        // Decides by file extension only, checking image before video. Audio and unknown
        // extensions return null.
        if (mediaRef.isNullOrEmpty()) return null
        return when {
            isImageFile(mediaRef) -> getImageMediaItem(mediaRef)
            isVideoFile(mediaRef) -> getVideoMediaItem(mediaRef)
            else -> null
        }
    }

    /**
     * 解析媒体ID到具体URI
     * 先尝试获取Uri，验证可读性，失败再尝试MediaStore查找
     * @param mediaId 媒体文件ID
     * @return 解析后的媒体项，解析失败返回null
     */
    fun resolveMediaItem(mediaId: String?): MediaInfo? {
        if (mediaId == null) return null
        // 先尝试获取Uri，验证可读性
        var uri = getMediaUriById(mediaId)
        // Falls back to probing the typed collections when the Files query finds no row, the media
        // type is unsupported, or the URI it returns will not open.
        uri = if (uri == null || !isUriOpenable(uri)) {
            findMediaUriById(mediaId)
        } else {
            uri
        }
        // A null uri becomes a null string, which getMediaItemByPath turns into null.
        return getMediaItemByPath(uri?.toString())
    }

    /**
     * 根据Uri路径获取媒体项信息
     * 自动判断是图片还是视频，并调用相应的处理方法
     * @param contentUri 媒体文件的Uri路径
     * @return 媒体项信息，类型不支持时返回null
     */
    @JvmStatic
    fun getMediaItemByPath(contentUri: String?): MediaInfo? {
        if (contentUri.isNullOrEmpty()) return null
        // The type comes from the ContentResolver rather than from the extension, so only image/
        // and video/ types are handled.
        val mimeType = getMimeTypeByContentUri(contentUri)
        return when {
            isImageMimeType(mimeType) -> getImageMediaItemByContentUri(contentUri)
            isVideoMimeType(mimeType) -> getVideoMediaItemByContentUri(contentUri)
            else -> null
        }
    }

    /**
     * 根据ContentUri获取MIME类型
     */
    fun getMimeTypeByContentUri(contentUri: String?): String? {
        if (contentUri == null) return null
        return try {
            // Errors from the provider are logged and reported as a null type.
            AppContextHolder.get().contentResolver.getType(Uri.parse(contentUri))
        } catch (e: RuntimeException) {
            Logger.error("MediaMetadataRetrieverUtil", "getMimeTypeByContentUri: $contentUri", e)
            null
        }
    }

    /**
     * 根据文件名获取MIME类型
     */
    fun getMimeTypeFromFileName(fileUri: String): String? {
        // getFileExtensionFromUrl can return an empty string for names it can't parse. The asset
        // prefix is then retried stripped, and after that the text after the last dot is used. For
        // "clip.MP4" the lookup key is "mp4".
        var extension = MimeTypeMap.getFileExtensionFromUrl(fileUri)
        if (extension.isEmpty() && fileUri.startsWith("assets://")) {
            extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.replace("assets://", ""))
        }
        if (extension.isEmpty()) {
            val dotIndex = fileUri.lastIndexOf('.')
            // Rejects a trailing dot: for "name." the dotIndex equals length minus 1, so no
            // extension is taken.
            if (dotIndex != -1 && dotIndex < fileUri.length - 1) {
                extension = fileUri.substring(dotIndex + 1)
            }
        }
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            extension.lowercase(Locale.ROOT)
        )
    }

    /**
     * 根据文件路径获取MIME类型
     */
    fun getMimeTypeFromPath(mediaPath: String): String? {
        var extension = MimeTypeMap.getFileExtensionFromUrl(mediaPath)
        if (TextUtils.isEmpty(extension) && mediaPath.startsWith("assets://")) {
            val assetPath = mediaPath.substring(9)
            extension = MimeTypeMap.getFileExtensionFromUrl(assetPath)
        }
        if (TextUtils.isEmpty(extension)) {
            val dotIndex = mediaPath.lastIndexOf('.')
            if (dotIndex != -1 && dotIndex < mediaPath.length - 1) {
                extension = mediaPath.substring(dotIndex + 1)
            }
        }
        if (TextUtils.isEmpty(extension)) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            extension.lowercase(Locale.ROOT)
        )
    }

    /**
     * 获取视频/资产的媒体项信息
     */
    fun getVideoMediaItem(filePath: String?): MediaInfo? {
        if (filePath.isNullOrEmpty()) return null
        val file = File(filePath)
        val item = MediaInfo().apply {
            // 1 表示视频
            mediaType = 1L
            // The MIME type is set to video/mp4 regardless of the container.
            mimeType = "video/mp4"
        }
        val path = if (filePath.startsWith("assets://")) filePath else file.path
        item.path = path
        val fullPath = if (File(path).exists()) path + File(path).lastModified() else path

        val videoInfo = cache.get(fullPath)
        if (videoInfo != null) {
            item.width = videoInfo.width
            item.height = videoInfo.height
            item.rotation = videoInfo.rotation
            item.duration = videoInfo.duration
        } else {
            // Each key opens and releases its own retriever, so a cache miss costs four opens. The
            // duration in milliseconds is scaled by 1000, so a 2500 ms clip stores 2500000.
            val duration = (getMetadataFromPath(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0")?.toLong() ?: 0) * 1000
            item.duration = duration
            // A null from extraction falls back to 0 through the elvis operator.
            item.width = (getMetadataFromPath(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0")?.toInt() ?: 0)
            item.height = (getMetadataFromPath(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "0")?.toInt() ?: 0)
            item.rotation = (getMetadataFromPath(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")?.toInt() ?: 0)

            cache.put(fullPath, InfoCache(item.width, item.height, duration, item.rotation))
        }
        return item
    }

    /**
     * 获取视频媒体项信息
     */
    fun getVideoMediaItemByContentUri(path: String): MediaInfo {
        // Unlike the path variant, this always returns an item, even for an empty string.
        val item = MediaInfo().also {
            // 1 表示视频
            it.mediaType = 1L
            it.mimeType = "video/mp4"
            it.path = path
        }
        // Content URI strings are not files on disk, so the URI text is the key unless the string
        // is also a real path.
        val fullPath = if (File(path).exists()) {
            path + File(path).lastModified()
        } else {
            path
        }
        val videoInfo = cache.get(fullPath)
        if (videoInfo != null) {
            item.width = videoInfo.width
            item.height = videoInfo.height
            item.rotation = videoInfo.rotation
            item.duration = videoInfo.duration
        } else {
            // The URI is parsed again for each key, and each call reopens the source.
            val duration = (getMetadataFromUri(AppContextHolder.get(), Uri.parse(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "0")?.toLong() ?: 0) * 1000
            item.duration = duration
            item.width = getMetadataFromUri(AppContextHolder.get(), Uri.parse(path), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0")?.toInt() ?: 0
            item.height = getMetadataFromUri(AppContextHolder.get(), Uri.parse(path), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "0")?.toInt() ?: 0
            item.rotation = getMetadataFromUri(AppContextHolder.get(), Uri.parse(path), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")?.toInt() ?: 0

            cache.put(fullPath, InfoCache(item.width, item.height, duration, item.rotation))
        }
        return item
    }

    fun isImageFile(fileUri: String): Boolean {
        val mimeType = getMimeTypeFromFileName(fileUri)
        return isImageMimeType(mimeType)
    }

    fun isImageMimeType(mimeType: String?): Boolean {
        return mimeType != null && mimeType.startsWith("image/")
    }

    /**
     * 判断字符串是否为有效的数字格式
     */
    fun isNumeric(str: String?): Boolean {
        // Accepts one optional sign followed by at least one digit: "-12" is true, "+" and "" are
        // false, and "1.5" is false because of the dot. Char.isDigit also accepts non-ASCII
        // decimal digits.
        if (str.isNullOrEmpty()) return false
        var s = str
        if (s.startsWith("+") || s.startsWith("-")) {
            s = s.substring(1)
        }
        if (s.isEmpty()) return false
        for (c in s) {
            if (!c.isDigit()) return false
        }
        return true
    }

    fun isVideoFile(fileUri: String): Boolean {
        val mimeType = getMimeTypeFromFileName(fileUri)
        return isVideoMimeType(mimeType)
    }

    fun isVideoMimeType(mimeType: String?): Boolean {
        return mimeType != null && mimeType.startsWith("video/")
    }

    /**
     * 判断URI是否为视频文件
     * content:// 开头的通过 ContentResolver 查询，其余按文件扩展名判断
     */
    fun isVideo(mediaPath: String): Boolean {
        if (mediaPath.startsWith("content://")) {
            return try {
                val info = getMediaItemByPath(mediaPath)
                // A null item, which means an unsupported type, counts as not a video, and a
                // RuntimeException during lookup also returns false.
                info?.mimeType?.startsWith("video/") == true
            } catch (e: RuntimeException) {
                false
            }
        }

        val mimeType = getMimeTypeFromPath(mediaPath)
        return mimeType != null && mimeType.startsWith("video/")
    }

    /**
     * 通过ID获取媒体内容的URI
     * 查询MediaStore数据库，返回对应媒体文件的Uri
     *
     * @param id 媒体文件在数据库中的ID
     * @return 媒体文件的Uri，未找到返回null
     */
    fun getMediaUriById(id: String): Uri? {
        val mediaId = id.toLongOrNull() ?: return null
        // Queries the combined Files table of the external volume for the single row with this ID.
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE
        )
        val selection = "${MediaStore.Files.FileColumns._ID}=?"
        val selectionArgs = arrayOf(mediaId.toString())

        // use closes the cursor even when the when below returns early.
        return AppContextHolder.get().contentResolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE))
                // Only audio, image and video rows map to a typed collection. Any other media type
                // returns null from the whole function.
                val baseUri = when (mediaType) {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else -> return null
                }
                ContentUris.withAppendedId(baseUri, mediaId)
            } else {
                null
            }
        }
    }
}
