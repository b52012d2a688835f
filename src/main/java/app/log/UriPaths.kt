package app.log

import android.content.Context
import android.net.Uri

/** The local file path behind a file or content URI (or a bare path), null when there is none. */
object UriPaths {
    @JvmStatic
    fun toPath(context: Context, uri: Uri): String? = UriConverter.getFilePath(uri)
}
