/*
 * Fails the face-rects Flutter call with the exception's canonical class name as the code, or its
 * binary name when there is none.
 */
package app.effect2

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class FaceRectsErrorHandler(private val result: MethodChannel.Result, private val e: Exception) {
    suspend fun runSuspend(scope: CoroutineScope) {
        result.error(e.javaClass.canonicalName ?: e.javaClass.name, e.localizedMessage, null)
    }
}
