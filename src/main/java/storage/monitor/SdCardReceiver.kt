/*
 * Watches for ACTION_MEDIA_EJECT broadcasts and passes the ejected volume's URI to a single
 * StorageListener held by one process-wide instance. Callers register with a Context, set a
 * listener, and later clear it and unregister. The registered flag turns repeated register or
 * unregister calls into no-ops.
 */
package storage.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import app.log.Logger

/**
 * sd卡接收器，用于监测外置储存的弹出，当弹出时，调用对应的onMediaEjected()方法
 */
class SdCardReceiver private constructor() : BroadcastReceiver() {
    private var listener: StorageListener? = null
    private var registered = false
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val action = intent?.action
            if (Intent.ACTION_MEDIA_EJECT == action) {
                Logger.log("StorageMonitor", "onReceive: $action")
                // Any exception thrown by the listener is caught below and only printed, so it
                // never leaves onReceive.
                listener?.onMediaEjected(intent?.data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setListener(listener: StorageListener?) {
        this.listener = listener
    }

    fun register(context: Context) {
        if (registered) return
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_MEDIA_EJECT)
        // Eject intents carry a file URI as their data, and a filter must list that scheme for
        // them to match.
        filter.addDataScheme("file")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flag stops other apps from sending to this receiver.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
        registered = true
    }

    fun unregister(context: Context) {
        if (!registered) return
        context.unregisterReceiver(this)
        registered = false
    }

    fun resetListener(storageListener: StorageListener?) {
        listener = storageListener
    }

    companion object {
        @JvmStatic
        val instance: SdCardReceiver = SdCardReceiver()
    }

    interface StorageListener {
        /**
         * 当外置储存（Sdcard、OTG、USB等等）被弹出时调用
         */
        fun onMediaEjected(uri: Uri?)
    }
}
