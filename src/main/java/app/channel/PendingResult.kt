/*
 * Wraps a Flutter MethodChannel.Result and its MethodCall so that a reply can be sent from any
 * thread. success, error and notImplemented each set a replied flag, then post the matching reply
 * method to the main looper through one Handler shared by all instances. Only the first of those
 * calls on an instance has any effect.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 封装 Flutter MethodChannel.Result，在关联的 MethodCall 处理完成时调用。
 * 所有回复都会切到主线程执行，且只回复一次。
 */
class PendingResult(private val result: MethodChannel.Result, private val call: MethodCall) {
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Set before the post, so a second reply call returns at once even if the first reply has not
     * run yet.
     */
    private var replied: Boolean = false
    fun getCall(): MethodCall {
        return call
    }

    fun replyNotImplemented(result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * Unlike the error and not-implemented paths, this one swallows an IllegalStateException
     * thrown by success.
     */
    fun replySuccess(result: MethodChannel.Result, res: Any?) {
        try {
            result.success(res)
        } catch (ignore: IllegalStateException) {
            //回复失败时忽略
        }
    }

    fun replyError(result: MethodChannel.Result, code: String, msg: String?, details: Any?) {
        result.error(code, msg, details)
    }


    init {
        mainHandler.hasMessages(0)
    }

    fun notImplemented() {
        if (replied) return
        replied = true
        mainHandler.post { replyNotImplemented(result) }
    }

    fun success(res: Any?) {
        if (replied) return
        replied = true
        mainHandler.post { replySuccess(result, res) }
    }

    fun error(code: String, msg: String? = null, details: Any? = null) {
        if (replied) return
        replied = true
        //切到主线程执行
        mainHandler.post { replyError(result, code, msg, details) }
    }
}
