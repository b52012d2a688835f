/*
 * Bridges a Flutter method channel to per-feature keychain storage on Android. onAttachedToEngine
 * captures the application context and registers this object as the channel's handler.
 * onMethodCall then routes each method name to a handler that reads a map of arguments, resolves
 * the feature with Feature.fromValue and builds a fresh KeyChainManager from the context, the
 * feature and the isTestServer flag on every call. Handlers wrapped in try turn any failure into a
 * null reply for reads or false for writes instead of a channel error. The context is set only
 * between attach and detach, so the manager-backed handlers depend on calls arriving in that
 * window.
 */
package keychain

import app.log.Logger
import android.app.backup.BackupManager
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * The plugin for system wise keychain manager
 */
class KeyChainPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Application context captured on attach and cleared on detach; every KeyChainManager built by
     * the handlers receives it.
     */
    private var context: Context? = null
    private var channel: MethodChannel? = null
    private var messenger: BinaryMessenger? = null
    private var backupManager: BackupManager? = null
    private var prefs: SharedPreferences? = null

    companion object {
    }

    /**
     * Order matters: messenger and context are set before the channel, prefs and backup manager
     * are derived from them, and the handler is registered last so no call is dispatched before
     * the fields are ready.
     */
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        this.messenger = binding.binaryMessenger
        this.context = binding.applicationContext
        this.backupManager = BackupManager(this.context)
        this.prefs = context?.getSharedPreferences("key_chain_prefs", MODE_PRIVATE)
        // The channel name must match the one used on the Dart side, otherwise calls never reach
        // this handler.
        this.channel = MethodChannel(messenger!!, "plugins.ycvbeauty/keyChainService")
        this.channel!!.setMethodCallHandler(this)
    }

    /**
     * Unregistering the handler stops further dispatch to this instance before the channel
     * reference is dropped.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        this.context = null
        this.channel?.setMethodCallHandler(null)
        this.channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Both the keychain and iCloud receipt lookups route to the same getReceiptId, so Android
        // does not distinguish the two; names with no case get notImplemented, which the Dart side
        // sees as a MissingPluginException.
        when (call.method) {
            "getKeychainReceiptId" -> getReceiptId(call, result)
            "getiCloudReceiptId" -> getReceiptId(call, result)
            "setICloudReceipt" -> setReceipt(call, result)
            "setICloudId" -> setBackupId(call, result)
            "deleteICloudId" -> deleteBackupId(call, result)
            "getICloudIds" -> getICloudIds(call, result)
            "setPendingItem" -> setPendingItem(call, result)
            "getPendingItem" -> getPendingItem(call, result)
            "deletePendingItem" -> deletePendingItem(call, result)
            "getRedeemList" -> getRedeemList(call, result)
            "deleteRedeemItem" -> deleteRedeemItem(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Needs feature as a String and isTestServer as a Boolean; a null argument map, a missing or
     * wrongly typed value, or a null from Feature.fromValue all throw and end as a null reply, so
     * the caller cannot tell a bad call from a null value returned by getReceiptId. Example:
     * isTestServer sent as the string "true" fails the Boolean cast and the reply is null.
     */
    fun getReceiptId(call: MethodCall, result: Result) {
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val featureType = Feature.fromValue(feature)!!
            result.success(KeyChainManager(context, featureType, isTestServer).getReceiptId())
        } catch (e: Exception) {
            result.success(null)
        }
    }

    /**
     * Needs feature, isTestServer and receipt; replies true only after setReceipt returns without
     * throwing, and false for any bad argument or any exception raised inside KeyChainManager.
     */
    fun setReceipt(call: MethodCall, result: Result) {
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val receipt = params["receipt"] as? String
                ?: throw IllegalStateException("receipt can't not be null")
            val featureType = Feature.fromValue(feature)!!
            KeyChainManager(context, featureType, isTestServer).setReceipt(receipt)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Same argument checks as getReceiptId; replies with whatever getICloudIds returns, or null on
     * any failure.
     */
    fun getICloudIds(call: MethodCall, result: Result) {
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val featureType = Feature.fromValue(feature)!!
            result.success(KeyChainManager(context, featureType, isTestServer).getICloudIds())
        } catch (e: Exception) {
            result.success(null)
        }
    }

    /**
     * Logs the whole call before parsing so a failed store can still be traced; the id must be a
     * String, and any failure replies false rather than raising an error.
     */
    fun setBackupId(call: MethodCall, result: Result) {
        Logger.d("KeyChainService", "setBackupId: $call")
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val id = params["id"] as? String
                ?: throw IllegalStateException("id can't not be null")
            val featureType = Feature.fromValue(feature)!!
            KeyChainManager(context, featureType, isTestServer).setBackupId(id)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Mirrors setBackupId: the same three arguments, the same logging before parsing and the same
     * true or false reply.
     */
    fun deleteBackupId(call: MethodCall, result: Result) {
        Logger.d("KeyChainService", "deleteBackupIds: $call")
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val id = params["id"] as? String
                ?: throw IllegalStateException("id can't not be null")
            val featureType = Feature.fromValue(feature)!!
            KeyChainManager(context, featureType, isTestServer).deleteBackupId(id)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Needs feature, isTestServer and a String id; replies true once setPendingItem returns, false
     * on any failure.
     */
    fun setPendingItem(call: MethodCall, result: Result) {
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val id = params["id"] as? String
                ?: throw IllegalStateException("id can't not be null")
            val featureType = Feature.fromValue(feature)!!
            KeyChainManager(context, featureType, isTestServer).setPendingItem(id)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Takes no id; replies with the value of getPendingItem, or null on any failure.
     */
    fun getPendingItem(call: MethodCall, result: Result) {
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val featureType = Feature.fromValue(feature)!!
            result.success(KeyChainManager(context, featureType, isTestServer).getPendingItem())
        } catch (e: Exception) {
            result.success(null)
        }
    }

    /**
     * Takes only feature and isTestServer, no id, and replies true once deletePendingItem returns
     * or false on any failure.
     */
    fun deletePendingItem(call: MethodCall, result: Result) {
        try {
            val params = call.arguments<Map<String, Any>>()!!
            val feature = params["feature"] as? String
                ?: throw IllegalStateException("feature can't not be null")
            val isTestServer = params["isTestServer"] as? Boolean
                ?: throw IllegalStateException("isTestServer can't not be null")
            val featureType = Feature.fromValue(feature)!!
            KeyChainManager(context, featureType, isTestServer).deletePendingItem()
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Here feature is read as an Int rather than the String the other handlers use; once it is
     * present the reply is always null.
     */
    fun getRedeemList(call: MethodCall, result: Result) {
        val params = call.arguments<Map<String, Any>>()!!
        val feature = params["feature"] as? Int
            ?: throw IllegalStateException("feature can't not be null")
        result.success(null)
    }

    /**
     * Checks only that id is a String, then replies null.
     */
    fun deleteRedeemItem(call: MethodCall, result: Result) {
        val params = call.arguments<Map<String, Any>>()!!
        val id = params["id"] as? String
            ?: throw IllegalStateException("feature can't not be null")
        result.success(null)
    }
}
