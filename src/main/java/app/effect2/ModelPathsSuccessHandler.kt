/*
 * Completes the model-paths Flutter call with the given Boolean.
 */
package app.effect2

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class ModelPathsSuccessHandler(private val result: MethodChannel.Result, private val value: Boolean) {
    suspend fun runSuspend(scope: CoroutineScope) {
        result.success(value)
    }
}
