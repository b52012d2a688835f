package sharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.log.UriConverter
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Opens the system share sheet for local files, as content URIs the receiving app is granted to
 * read. Started from the activity when there is one, else from the application context.
 */
class MediaHelper(private val context: Context?, private var activity: Activity?) {

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    @Throws(IOException::class)
    fun shareFiles(paths: List<String>, mimeTypes: List<String>?, text: String?, subject: String?) {
        val uris = ArrayList<Uri>()
        for (path in paths) {
            val file = java.io.File(path)
            if (!file.isFile) throw FileNotFoundException("File not found: $path")
            uris.add(UriConverter.convertToContentUri(Uri.fromFile(file)))
        }
        val intent = Intent().apply {
            if (uris.size == 1) {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                action = Intent.ACTION_SEND_MULTIPLE
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            type = reduceMimeTypes(mimeTypes)
            if (!text.isNullOrEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            if (!subject.isNullOrEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, null)
        val host = activity
        if (host != null) {
            host.startActivity(chooser)
        } else {
            val ctx = context ?: throw IOException("No context to share from")
            ctx.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // One type when all agree, the kind with a wildcard when only the kind does, else any type.
    private fun reduceMimeTypes(mimeTypes: List<String>?): String {
        val types = mimeTypes.orEmpty().filter { it.isNotEmpty() }.distinct()
        if (types.isEmpty()) return "*/*"
        if (types.size == 1) return types[0]
        val kinds = types.map { it.substringBefore('/') }.distinct()
        return if (kinds.size == 1) kinds[0] + "/*" else "*/*"
    }
}
