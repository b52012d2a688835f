package app.media

import java.io.Closeable

/** Closes the resource when there is one; a failure to close is ignored. */
fun closeQuietly(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (_: Exception) {
    }
}
