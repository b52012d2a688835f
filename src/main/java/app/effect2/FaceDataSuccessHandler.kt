/*
 * Completes the face-data Flutter call successfully, passing the given list as the reply.
 */
package app.effect2

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class FaceDataSuccessHandler(private val result: MethodChannel.Result, private val list: List<*> ) {

    suspend fun runSuspend(scope: CoroutineScope) {
        result.success(list)
    }
}
