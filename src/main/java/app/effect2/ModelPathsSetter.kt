/*
 * Applies three model file paths to the VenusLive from VenusScope.current() and answers a Flutter
 * call with whether that worked. A missing file, a nonzero native return, a check that fails or
 * throws, or any other exception all give false, while cancellation is rethrown with no reply.
 * Once the native call succeeds, the plugin's stored paths are swapped in and checked against the
 * other hosted instances, then rolled back if the check does not pass.
 */
package app.effect2

import app.log.Logger
import app.media3.VenusScope
import app.media3.VideoRenderer
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.concurrent.withLock
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ModelPathsSetter(
    private val detectModelPath: String,
    private val alignModelPath: String,
    private val skinMapPath: String,
    private val service: EffectServicePlugin,
    private val result: MethodChannel.Result
) {
    /**
     * Runs the check the same way whether it is called inline or inside the Single callable.
     */
    fun invokeCheck(t: ModelPathsCheckTask): Boolean = t.invoke()

    suspend fun runSuspend(scope: CoroutineScope) {
        val success = try {
            val detectModelPathFile = File(detectModelPath)
            val alignModelPathFile = File(alignModelPath)
            val skinMapPathFile = File(skinMapPath)
            // All three files must exist before the native layer is touched; otherwise the reply
            // is false and nothing is logged.
            if (detectModelPathFile.exists() && alignModelPathFile.exists() && skinMapPathFile.exists()) {
                val venusLive = VenusScope.current()
                // The native setter is called while this instance's lock is held.
                val applied = venusLive.lock.withLock {
                    val r = venusLive.setFaceLiftInternalModelPaths(detectModelPath, alignModelPath, skinMapPath)
                    // Success means returning value equals to 0.
                    r == 0
                }
                if (applied) {
                    val modelPaths = EffectServicePlugin.ModelPaths(detectModelPath, alignModelPath, skinMapPath)
                    // The previous paths are kept for rollback, and the new ones are stored before
                    // the check runs.
                    val oldConfigs = EffectServicePlugin.getModelPaths(service)
                    EffectServicePlugin.setModelPaths(service, modelPaths)
                    // The check is given this instance, so it skips it and tests only the other
                    // instances.
                    val checkTask = ModelPathsCheckTask(service, venusLive, modelPaths)
                    // Restore the previous paths when the check fails or throws
                    val checked = try {
                        // On the renderer's executor thread the check runs inline instead of being
                        // queued and awaited.
                        if (VideoRenderer.onExecutorThread()) {
                            invokeCheck(checkTask)
                        } else {
                            // blockingGet holds this thread until the check finishes and rethrows
                            // its failure, which the catch below then handles.
                            Single.fromCallable { invokeCheck(checkTask) }.subscribeOn(VideoRenderer.scheduler).blockingGet()
                        }
                    } catch (t: Throwable) {
                        EffectServicePlugin.setModelPaths(service, oldConfigs)
                        throw t
                    }
                    // A false check also restores the old paths, and false becomes the reply.
                    if (!checked) {
                        EffectServicePlugin.setModelPaths(service, oldConfigs)
                    }
                    checked
                } else {
                    false
                }
            } else {
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error("EffectServicePlugin", "setFaceLiftInternalModelPaths failed", e)
            false
        }

        // Flutter expects Result calls on the main thread, so the reply is posted there.
        withContext(Dispatchers.Main) {
            ModelPathsSuccessHandler(result, success).runSuspend(this)
        }
    }
}
