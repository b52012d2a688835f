/*
 * Fails the pending Flutter call for face rects with a CANCELLED error code and a fixed message.
 */
package app.effect2

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class FaceRectsCancelHandler(private val result: MethodChannel.Result) {
    suspend fun runSuspend(scope: CoroutineScope) {
        result.error("CANCELLED", "getFaceRectsWithTimes operation is cancelled", null)
    }
}
