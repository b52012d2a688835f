/*
 * Sends a "change" call over a separate notify channel when an ejected volume reports unmounted or
 * ejecting. While listening it attaches itself to the shared SdCardReceiver. Start and stop are
 * synchronized because the plugin calls them from pool threads.
 */
package storage.monitor

import android.content.Context
import android.net.Uri
import android.os.Environment
import app.log.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import storage.monitor.SdCardReceiver.StorageListener

class StorageNotifier(applicationContext: Context, messenger: BinaryMessenger) : StorageListener {
    private val channel = MethodChannel(messenger, "plugins.ycvbeauty/storage_monitor/notify")
    val context: Context = applicationContext
    private var registered = false

    override fun onMediaEjected(uri: Uri?) {
        if (uri == null) return
        // The last path segment names the volume: a path of /storage/ABCD-1234 gives "ABCD-1234".
        val args = hashMapOf("volumeName" to uri.lastPathSegment)
        // A URI with no path returns here without notifying.
        if (Environment.getExternalStorageState(File(uri.path ?: return)).let {
                it == Environment.MEDIA_UNMOUNTED || it == Environment.MEDIA_EJECTING
            }) {
            Logger.d("SDCardNotifyChannel", "SDCard is unmounted")
            channel.invokeMethod("change", args)
        }
    }

    @Synchronized
    fun startListening() {
        if (registered) return
        SdCardReceiver.instance.apply {
            register(context)
            setListener(this@StorageNotifier)
        }
        registered = true
    }

    @Synchronized
    fun stopListening() {
        if (!registered) return
        registered = false
        SdCardReceiver.instance.apply {
            // Clearing the shared receiver's listener drops its reference to this notifier once
            // listening stops.
            resetListener(null)
            unregister(context)
        }
    }
}
