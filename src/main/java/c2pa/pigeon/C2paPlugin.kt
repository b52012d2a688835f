/*
 * Bridges Flutter platform-channel calls to a native C2PA client for reading, verifying and
 * signing files and for materializing original media. Each start call returns an operation id at
 * once and queues the real work, via the main-thread handler, with an operation coordinator.
 * Progress, completions and failures come back later as separate calls on the Flutter API, all
 * posted to the main looper and matched by that id. Cancellation goes through the coordinator
 * first and then flags the id on the native client. The engine attach and detach hooks create and
 * tear down the client, coordinator, coroutine scope and channel registration, so every start call
 * needs a prior attach.
 */
package c2pa.pigeon

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.c2pa.C2paException
import app.c2pa.C2paProgress
import app.c2pa.C2paReadResult
import app.c2pa.C2paCapabilities
import app.c2pa.MediaSource
import app.c2pa.OperationCoordinator
import com.renvivel.pf_flutter_c2pa.core.PfC2paClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class C2paPlugin : FlutterPlugin, MatchingRecognizer {
    private lateinit var flutterApi: NativeC2paFlutterApi
    private lateinit var applicationContext: Context
    private lateinit var nativeClient: PfC2paClient
    private lateinit var operations: OperationCoordinator
    /**
     * Reassigned on each attach, so it is a var and not a val; the supervisor job keeps one failed
     * child from cancelling the capabilities calls running beside it.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * All Flutter API sends and capability callbacks are posted here, so they reach the channel on
     * the main thread whatever thread produced them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun startReadFile(request: PathReadRequest): OperationHandle {
        return startFileOperation(request = request, verify = false)
    }

    override fun startSignFile(request: PathSignRequest): OperationHandle {
        // The id is created synchronously, so the caller can cancel or match progress before the
        // queued work has even started.
        val operationId = operations.newOperationId()
        launchOperation(operationId) {
            val result = nativeClient.signAsset(
                source = File(request.sourcePath),
                destination = File(request.destinationPath),
                ingredients = request.ingredientPaths.map(::File),
                includeOnlyAiIngredients = request.keepOnlyAiGeneratedIngredients,
                signAsAiGenerated = request.signAsAiGenerated,
                overwrite = request.overwrite,
                operationId = operationId,
                onProgress = ::emit
            )
            // A null result from signing is passed through, giving a completion whose result is
            // null rather than a failure.
            postOperationResult(operationId = operationId, result = result)
        }
        return OperationHandle(operationId)
    }

    override fun startVerifyFile(request: PathReadRequest): OperationHandle {
        return startFileOperation(request = request, verify = true)
    }

    override fun startMaterializeOriginal(
        request: NativeOriginalMediaRequest
    ): OperationHandle {
        return startExport(request = request, verify = false)
    }

    override fun startVerifyOriginal(
        request: NativeOriginalMediaRequest
    ): OperationHandle {
        return startExport(request = request, verify = true)
    }

    override fun cancel(operationId: String) {
        // Returns early when the coordinator does not accept the cancel, so the native client is
        // only flagged for ids the coordinator reports as cancelled.
        if (!operations.cancelOperation(operationId)) return
        // Guards against a cancel arriving before any attach has created the client.
        if (::nativeClient.isInitialized) nativeClient.markCancelled(operationId)
    }

    override fun capabilities(callback: (Result<NativeC2paCapabilities>) -> Unit) {
        // Runs on the background scope; the result, success or wrapped failure, is handed back on
        // the main thread.
        scope.launch {
            runCatching { nativeClient.capabilities().toMessage() }
                .toResultWrapper()
                .let { result -> mainHandler.post { callback(result) } }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cancels coroutines left from an earlier attachment before replacing the scope, so they
        // cannot outlive the engine they reported to.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        applicationContext = binding.applicationContext
        nativeClient = PfC2paClient(applicationContext)
        operations = OperationCoordinator()
        flutterApi = NativeC2paFlutterApi(binding.binaryMessenger)
        MatchingRecognizer.setUp(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null unregisters this handler from the messenger.
        MatchingRecognizer.setUp(binding.binaryMessenger, null)
        // The guard covers a detach with no earlier attach, when the coordinator was never
        // created.
        if (::operations.isInitialized) operations.cancelAll()
        scope.cancel()
    }

    private fun startFileOperation(
        request: PathReadRequest,
        verify: Boolean
    ): OperationHandle {
        val operationId = operations.newOperationId()
        launchOperation(operationId) {
            val file = File(request.sourcePath)
            // The sidecar manifest is optional; with no path, null is passed and the client works
            // from the file alone.
            val sidecar = request.sidecarPath?.let(::File)
            val result = if (verify) {
                nativeClient.verifyAsset(
                    file = file,
                    manifest = sidecar,
                    operationId = operationId,
                    onProgress = ::emit
                )
            } else {
                nativeClient.readFile(
                    file = file,
                    manifest = sidecar,
                    operationId = operationId,
                    onProgress = ::emit
                )
            }
            postResult(operationId = operationId, result = result)
        }
        return OperationHandle(operationId)
    }

    private fun startExport(
        request: NativeOriginalMediaRequest,
        verify: Boolean
    ): OperationHandle {
        val operationId = operations.newOperationId()
        launchOperation(operationId) {
            // An unsupported or invalid locator throws here, inside the operation, so it surfaces
            // through the failure path and not to the start caller.
            val locator = resolveLocator(request)
            val destination = File(request.destinationDirectory)
            val result = if (verify) {
                nativeClient.materializeVerifiedMedia(
                    source = locator,
                    expectedByteLength = request.expectedByteLength,
                    expectedSha256 = request.expectedSha256,
                    destination = destination,
                    operationId = operationId,
                    onProgress = ::emit
                )
            } else {
                nativeClient.materializeMedia(
                    source = locator,
                    destination = destination,
                    operationId = operationId,
                    onProgress = ::emit
                )
            }
            // Byte length and digest both come from the fingerprint the client computed over the
            // written file.
            postSuccess(
                operationId = operationId,
                result = NativeMaterializedOriginalMedia(
                    path = result.file.absolutePath,
                    resourceType = result.resourceType,
                    byteLength = result.fingerprint.size,
                    sha256 = result.fingerprint.digest
                )
            )
        }
        return OperationHandle(operationId)
    }

    private fun resolveLocator(request: NativeOriginalMediaRequest): MediaSource {
        return when (request.sourceType) {
            ClipResource.ANDROID_DOCUMENT -> {
                MediaSource.DocumentUri(uri = Uri.parse(request.locator))
            }
            ClipResource.ANDROID_MEDIA_STORE -> {
                MediaSource.MediaStoreLocator(locator = request.locator)
            }
            ClipResource.LOCAL_FILE -> {
                val filePath = if (request.locator.startsWith("file://")) {
                    Uri.parse(request.locator).path
                } else {
                    request.locator
                }
                // Catches a URL whose parsed path is null or blank, as well as an empty locator.
                if (filePath.isNullOrBlank()) {
                    throw C2paException(
                        code = "invalidArgument",
                        message = "Invalid local file URL."
                    )
                }
                MediaSource.LocalFile(file = File(filePath))
            }
            // Photo library locators are rejected outright, with the same error code as a
            // malformed local path.
            ClipResource.IOS_LIVE_PHOTO,
            ClipResource.IOS_PHOTO,
            ClipResource.IOS_VIDEO -> {
                throw C2paException(
                    code = "invalidArgument",
                    message = "PhotoKit locators are not supported on Android."
                )
            }
        }
    }

    /**
     * Passed to the client as the progress callback; it flattens the progress object into a posted
     * progress message.
     */
    private fun emit(progress: C2paProgress) {
        postProgress(
            operationId = progress.operationId,
            phase = progress.phase,
            completed = progress.completed,
            total = progress.total,
            message = progress.message
        )
    }

    private fun postSuccess(
        operationId: String,
        result: NativeMaterializedOriginalMedia
    ) {
        mainHandler.post {
            flutterApi.sendOriginalMediaCompleted(
                NativeOriginalMediaCompletion(
                    operationId = operationId,
                    result = result
                )
            ) {}
        }
    }

    private fun postResult(operationId: String, result: C2paReadResult) {
        // Converted before posting, so the mapping runs on the caller's thread and the main-thread
        // task only sends.
        val message = result.toMessage()
        mainHandler.post {
            flutterApi.sendReadCompleted(
                ReadCompletion(operationId = operationId, result = message)
            ) {}
        }
    }

    private fun postOperationResult(operationId: String, result: C2paReadResult?) {
        val message = result?.toMessage()
        mainHandler.post {
            flutterApi.sendSignCompleted(
                SignCompletion(operationId = operationId, result = message)
            ) {}
        }
    }

    private fun postProgress(
        operationId: String,
        phase: String,
        completed: Long,
        total: Long,
        message: String?
    ) {
        mainHandler.post {
            flutterApi.sendProgress(
                Progress(
                    operationId = operationId,
                    phase = phase,
                    completed = completed,
                    total = total,
                    message = message
                )
            ) {}
        }
    }

    /**
     * The coordinator is entered from the main thread; its completion callback always clears the
     * id's cancelled flag on the client, whatever the outcome, and then reports only failures,
     * since successes were already sent from inside the block.
     */
    private fun launchOperation(operationId: String, block: suspend () -> Unit) {
        mainHandler.post {
            operations.runOperation(operationId, block) { result ->
                nativeClient.clearCancelled(operationId)
                result.exceptionOrNull()?.let { error ->
                    handleNativeFailure(operationId = operationId, error = error)
                }
            }
        }
    }

    private fun handleNativeFailure(operationId: String, error: Throwable) {
        val nativeError = error as? C2paException
        val cancelled = error is CancellationException
        // A cancellation becomes "cancelled"; a C2paException gives its own error code, or
        // "nativeFailure" when that code is null; any other error gives "nativeFailure". Kotlin
        // coroutine cancellation is this same exception type, so a cancelled coroutine maps to
        // "cancelled".
        val code = if (cancelled) "cancelled" else nativeError?.errorCode ?: "nativeFailure"
        val message = if (cancelled) {
            "Operation was cancelled."
        } else {
            // Falls back from the native message to the throwable message and then to the simple
            // class name, so the message is never null.
            nativeError?.message ?: error.message ?: error::class.java.simpleName
        }
        Log.e(
            "PfFlutterC2pa",
            "operation=$operationId phase=native.failure code=$code message=$message",
            error
        )
        // The send itself is posted so it reaches the Flutter API on the main thread even when the
        // failure callback runs elsewhere.
        mainHandler.post {
            flutterApi.sendFailure(
                NativeC2paFailure(
                    operationId = operationId,
                    code = code,
                    message = message,
                    nativeCode = nativeError?.errorCode,
                    details = error::class.java.name
                )
            ) {}
        }
    }

    // Converts a failed result into the error type sent back over the channel.
    private fun <T> Result<T>.toResultWrapper(): Result<T> {
        // A success is returned unchanged.
        val error = exceptionOrNull() ?: return this
        val nativeError = error as? C2paException
        // There is no cancellation case here, so a cancelled capabilities call reports
        // "nativeFailure", unlike operation failures.
        val code = if (nativeError != null) {
            nativeError.errorCode ?: "nativeFailure"
        } else {
            "nativeFailure"
        }
        val message = if (nativeError != null) {
            nativeError.message ?: error.message ?: error::class.java.simpleName
        } else {
            error.message ?: error::class.java.simpleName
        }
        // The fully qualified class name of the original error travels as the details value.
        return Result.failure(
            C2paFlutterError(code, message, error::class.java.name)
        )
    }

    /**
     * Copies each capability field one to one into the channel message type.
     */
    private fun C2paCapabilities.toMessage(): NativeC2paCapabilities {
        return NativeC2paCapabilities(
            platform = platform,
            sdkVersion = sdkVersion,
            specVersion = specVersion,
            readMimeTypes = readMimeTypes,
            writeMimeTypes = writeMimeTypes,
            signingAlgorithms = signingAlgorithms,
            nativeCancellation = nativeCancellation
        )
    }

    /**
     * Validation statuses are mapped one for one in their original order; the raw and detailed
     * JSON and the remote URL pass through as given.
     */
    private fun C2paReadResult.toMessage(): ReadResult {
        return ReadResult(
            presence = presence,
            integrityState = integrityState,
            hasAiGeneratedContent = hasAiGeneratedContent,
            validationStatuses = validationStatuses.map { status ->
                NativeC2paValidationStatus(
                    code = status.code,
                    url = status.url,
                    explanation = status.explanation,
                    success = status.success
                )
            },
            rawJson = rawJson,
            detailedJson = detailedJson,
            remoteUrl = remoteUrl
        )
    }
}
