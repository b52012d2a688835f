// Stand-in for the permission handler of the record plugin's Android side (the pub package "record",
// which no Maven registry serves): checks RECORD_AUDIO and asks the attached activity for it.
package permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import io.flutter.plugin.common.PluginRegistry

class PermissionHandler : PluginRegistry.RequestPermissionsResultListener {
    private var activity: Activity? = null
    private var pending: ((Boolean) -> Unit)? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /** Answers at once when granted; else asks the activity and answers from its result (false with no activity). */
    fun hasPermission(context: Context, callback: (Boolean) -> Unit) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        val activity = activity ?: return callback(false)
        // A request already waiting is answered with the same result as this one.
        val earlier = pending
        pending = if (earlier == null) callback else { granted -> earlier(granted); callback(granted) }
        if (earlier == null) activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val callback = pending ?: return false
        pending = null
        callback(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        return true
    }

    companion object {
        const val REQUEST_CODE = 1001
    }
}
