package keychain

import android.app.backup.BackupManager
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences

/**
 * Keeps one feature's purchase records (receipt, backup ids, pending item) in "key_chain_prefs",
 * under keys apart per feature and per server (test or production).
 */
class KeyChainManager(context: Context?, feature: Feature, isTestServer: Boolean) {

    private val appContext: Context = context!!
    private val prefs: SharedPreferences = appContext.getSharedPreferences("key_chain_prefs", MODE_PRIVATE)
    private val prefix = feature.value + if (isTestServer) "_test_" else "_"

    fun getReceiptId(): String? = prefs.getString(prefix + "receipt", null)

    fun setReceipt(receipt: String) = save { putString(prefix + "receipt", receipt) }

    fun getICloudIds(): List<String> = prefs.getStringSet(prefix + "backup_ids", null)?.sorted() ?: emptyList()

    fun setBackupId(id: String) = save { putStringSet(prefix + "backup_ids", getICloudIds().toSet() + id) }

    fun deleteBackupId(id: String) = save { putStringSet(prefix + "backup_ids", getICloudIds().toSet() - id) }

    fun getPendingItem(): String? = prefs.getString(prefix + "pending", null)

    fun setPendingItem(id: String) = save { putString(prefix + "pending", id) }

    fun deletePendingItem() = save { remove(prefix + "pending") }

    private fun save(change: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(change).apply()
        // The records ride in the app's backup, so they outlive a reinstall.
        BackupManager(appContext).dataChanged()
    }
}
