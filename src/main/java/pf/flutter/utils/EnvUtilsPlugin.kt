/*
 * Answers one Flutter method-channel call, getAndroidPageSize, with the memory page size reported
 * by the OS. register must run before unregister because both use the lateinit channel. Each call
 * is computed on the IO dispatcher inside a main-thread scope shared by all instances, and the
 * resulting status and payload pair is then mapped onto the Flutter result.
 */
package pf.flutter.utils

import android.system.Os
import android.system.OsConstants
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 获取运行环境信息（内存页大小）
 */
class EnvUtilsPlugin : MethodChannel.MethodCallHandler {
    companion object {
        /**
         * SupervisorJob stops one failed call's coroutine from cancelling the shared scope, and
         * replies are sent on the main thread.
         */
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        private val dispatcher = Dispatchers.IO
    }

    /** The MethodChannel that will the communication between Flutter and native Android */
    private lateinit var channel: MethodChannel

    /**
     * Unknown method names give NonImplement with no payload, and any thrown error becomes Error
     * carrying its string form.
     */
    private fun getPageSizeResult(call: MethodCall): Pair<ResultStatus, Any?> {
        return try {
            if (call.method == "getAndroidPageSize") {
                Pair(ResultStatus.Success, getPageSize())
            } else {
                Pair(ResultStatus.NonImplement, null)
            }
        } catch (e: Throwable) {
            Pair(ResultStatus.Error, e.toString())
        }
    }

    /**
     * Returns -1 instead of throwing when sysconf fails, so Flutter receives a successful -1
     * rather than an error.
     */
    fun getPageSize(): Long {
        return try {
            Os.sysconf(OsConstants._SC_PAGESIZE)
        } catch (e: Throwable) {
            // 获取失败
            -1
        }
    }

    //region FlutterPlugin
    fun register(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.pf_flutter_utils/env_utils")
        channel.setMethodCallHandler(this)
    }

    fun unregister() {
        channel.setMethodCallHandler(null)
    }
    //endregion

    //region MethodChannel.MethodCallHandler
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        scope.launch {
            val r = withContext(dispatcher) {
                getPageSizeResult(call)
            }
            when (r.first) {
                ResultStatus.Success -> {
                    result.success(r.second)
                }
                ResultStatus.NonImplement -> {
                    result.notImplemented()
                }
                ResultStatus.Error -> {
                    // The error text is passed as the error code, with no message or details.
                    result.error(r.second.toString(), null, null)
                }
            }
        }
    }
    //endregion
}
