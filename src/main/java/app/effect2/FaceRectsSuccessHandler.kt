/*
 * Completes the face-rects Flutter call successfully, passing the given list as the reply.
 */
package app.effect2

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class FaceRectsSuccessHandler(private val result: MethodChannel.Result, private val list: MutableList<out Any>) {

    suspend fun runSuspend(scope: CoroutineScope) {
        result.success(list)
    }
}
