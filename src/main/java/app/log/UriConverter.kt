package app.log

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.context.AppContextHolder
import java.io.File

/**
 * Converts between file paths, file URIs and the media store's content URIs.
 */
object UriConverter {
    enum class MediaType(val collection: Uri) {
        VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
    }

    private val context: Context get() = AppContextHolder.getContext()

    /** The local file behind a file or content URI, or null when there is none. */
    @JvmStatic
    fun getFilePath(uri: Uri): String? = when (uri.scheme) {
        null, "file" -> uri.path
        "content" -> try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            Logger.w("UriConverter", "getFilePath: $uri", e)
            null
        }
        else -> null
    }

    @JvmStatic
    fun getUriPath(uri: Uri): String? = getFilePath(uri)

    @JvmStatic
    fun toPath(uri: Uri): String = getFilePath(uri) ?: uri.toString()

    /**
     * A content URI other apps can be granted read access to: the app's file provider URI of the
     * file a file URI (or bare path) names; other URIs are returned as they are.
     */
    @JvmStatic
    fun convertToContentUri(uri: Uri): Uri {
        if (uri.scheme != null && uri.scheme != "file") return uri
        val file = File(uri.path ?: return uri)
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /**
     * The media store URI of the file a file URI names, or the URI itself when the store does not
     * hold that file.
     */
    @JvmStatic
    fun convert(uri: Uri, type: MediaType): Uri? {
        if (uri.scheme != "file") return uri
        val path = uri.path ?: return null
        return try {
            context.contentResolver.query(
                type.collection, arrayOf(MediaStore.MediaColumns._ID),
                MediaStore.MediaColumns.DATA + "=?", arrayOf(path), null,
            )?.use { if (it.moveToFirst()) ContentUris.withAppendedId(type.collection, it.getLong(0)) else null } ?: uri
        } catch (e: Exception) {
            Logger.w("UriConverter", "convert: $uri", e)
            uri
        }
    }
}
