/*
 * Reads, verifies and signs media provenance manifests through the PfC2paNative binding, and
 * copies original media with an optional fingerprint check. A read runs readWithNative, which
 * returns a JSON summary string, and toReadResult then turns that string into a C2paReadResult.
 * signAsset checks the formats, reads and filters the ingredients, builds a manifest and calls
 * write. write runs writeOnce, which signs into a staged file next to the destination, reads that
 * file back to verify it and then moves it into place; write retries once with recreated
 * credentials after certain signing errors. All of these share a set of cancelled operation IDs:
 * it is polled between steps and cleared in finally blocks by the public entry points, and each
 * phase is logged with the elapsed milliseconds.
 */
package com.renvivel.pf_flutter_c2pa.core

import android.content.Context
import android.util.Log
import app.c2pa.C2paCapabilities
import app.c2pa.C2paException
import app.c2pa.C2paProgress
import app.c2pa.C2paReadRequest
import app.c2pa.C2paReadResult
import app.c2pa.ValidationStatus as C2paValidationStatus
import app.c2pa.C2paWriteRequest
import app.c2pa.ClaimAction
import app.c2pa.CredentialInfo
import app.c2pa.MediaFingerprint
import app.c2pa.ManifestParser
import app.c2pa.MaterializedOriginalMedia
import app.c2pa.MediaSource
import app.c2pa.OriginalMediaCopier
import app.c2pa.SupportedMediaTypes
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Each instance owns one keystore signer and one cancellation set, so a cancel must be marked on
 * the same instance that runs the operation.
 */
internal class PfC2paClient(context: Context) {
    private val appContext = context.applicationContext
    private val keystoreSigner = KeystoreSigner(appContext)
    /**
     * A synchronized set, because markCancelled can be called on a different thread from the one
     * polling ensureNotCancelled or the copier's onCancelled lambda.
     */
    private val cancelledOperations = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Clears the cancel mark for the operation ID when the read ends, whether it succeeds or
     * fails.
     */
    suspend fun read(request: C2paReadRequest, onProgress: C2paProgressListener?): C2paReadResult =
        readRequest(request, onProgress, releaseOperation = true)

    /**
     * Blocking call on the caller's thread, which readRequest wraps in Dispatchers.IO. Returns a
     * JSON string with presence, integrityState and manifestJson, plus detailedJson and remoteUrl
     * when available, in the shape that toReadResult parses.
     */
    fun readWithNative(
        file: File,
        mimeType: String,
        manifestFile: File?,
        operationId: String?,
        operationStart: Long?,
    ): String {
        // Both files are checked before any native object is created, so a missing path fails with
        // fileNotFound rather than a native error.
        ensureReadable(file)
        manifestFile?.let(::ensureReadable)
        // A direct call without a start time measures elapsed time from here; callers inside a
        // larger operation pass their own start so that all phases share one clock.
        val operationStart = operationStart ?: System.nanoTime()
        operationId?.let { logPhase(it, "reader.start", operationStart, "mime=$mimeType") }
        return try {
            // The context and the reader are both closed by use, even when a native call throws.
            newNativeContext().use { context ->
                PfC2paNative.configureReader(
                    PfC2paNative.createReader(context),
                    mimeType,
                    file.path,
                    manifestFile?.readBytes(),
                ).use { current ->
                    var detailedProbeFailed = false
                    // If the plain JSON call throws, the detailed JSON is used instead and
                    // detailedProbeFailed is set. If the detailed call also fails, the first error
                    // is rethrown.
                    val manifestJson = try {
                        PfC2paNative.nativeReaderJson(current.handle)
                    } catch (error: Throwable) {
                        // This flag forces integrityState to invalid below, whatever the fallback
                        // JSON contains.
                        detailedProbeFailed = true
                        // runCatching turns a second failure into null, so the elvis rethrows the
                        // first error and not the second one.
                        runCatching { PfC2paNative.nativeReaderDetailedJson(current.handle) }
                            .getOrNull() ?: throw error
                    }
                    val remoteUrl = PfC2paNative.nativeReaderRemoteUrl(current.handle)
                    JSONObject().apply {
                        // The order of the branches sets the precedence. A caller-supplied sidecar
                        // wins over everything, and an embedded manifest wins over a remote URL.
                        // For example, a file with an embedded manifest and a remote URL reports
                        // embedded.
                        val presence = when {
                            manifestFile != null -> "explicitSidecar"
                            PfC2paNative.nativeReaderIsEmbedded(current.handle) -> "embedded"
                            !remoteUrl.isNullOrBlank() -> "remoteReferenceOnly"
                            else -> "none"
                        }
                        put("presence", presence)
                        put(
                            "integrityState",
                            if (detailedProbeFailed) "invalid" else integrityStateOf(manifestJson),
                        )
                        put("manifestJson", manifestJson)
                        // Fetched again even if it was already used as the fallback above. A
                        // failure gives null, and org.json put with a null value leaves the key
                        // out, so toReadResult then yields null.
                        put("detailedJson", runCatching { PfC2paNative.nativeReaderDetailedJson(current.handle) }.getOrNull())
                        // Written only when non-blank, so toReadResult sees no key and yields a
                        // null remoteUrl.
                        if (!remoteUrl.isNullOrBlank()) put("remoteUrl", remoteUrl)
                    }.toString()
                }
            }
        } catch (error: Throwable) {
            // A missing manifest, recognized only by the text of the error message, becomes an
            // ordinary result with presence none and integrityState notPresent. Any other error is
            // logged and rethrown, and then the reader.complete log in also is skipped.
            if (!error.isNoManifestError()) {
                operationId?.let { logError(it, "reader.failed", operationStart, error) }
                throw error
            }
            JSONObject()
                .put("presence", "none")
                .put("integrityState", "notPresent")
                .put("manifestJson", "{}")
                .toString()
        }.also { operationId?.let { currentOperationId ->
            logPhase(currentOperationId, "reader.complete", operationStart, "source=${file.name}")
        } }
    }

    /**
     * releaseOperation=false keeps the cancel mark in place after the read, so signAsset can read
     * several ingredients under one operation ID and clear the mark itself at the end.
     */
    private suspend fun readRequest(
        request: C2paReadRequest,
        onProgress: C2paProgressListener?,
        releaseOperation: Boolean,
    ): C2paReadResult = withContext(Dispatchers.IO) {
        val operationStart = System.nanoTime()
        logPhase(request.operationId, "read.start", operationStart, request.mimeType)
        try {
            // Checked before any native work, so an operation already marked cancelled does no I/O
            // at all.
            ensureNotCancelled(request.operationId)
            // Reads report on a two-step scale: 1/2 before the native read and 2/2 after it.
            reportProgress(request.operationId, "reading", 1, 2, onProgress, request.mimeType)
            readWithNative(
                file = request.source,
                mimeType = request.mimeType,
                manifestFile = request.manifest,
                operationId = request.operationId,
                operationStart = operationStart,
            ).toReadResult().also {
                // A cancel that arrives during the blocking native read still fails the call with
                // cancelled, and the finished result is thrown away.
                ensureNotCancelled(request.operationId)
                reportProgress(request.operationId, "completed", 2, 2, onProgress)
                logPhase(
                    request.operationId,
                    "read.complete",
                    operationStart,
                    "presence=${it.presence} integrity=${it.integrityState}",
                )
            }
        } catch (error: Throwable) {
            // readWithNative may already have logged reader.failed, so one failure can produce two
            // error lines with different phase names.
            logError(request.operationId, "read.failed", operationStart, error)
            throw error
        } finally {
            if (releaseOperation) clearCancelled(request.operationId)
        }
    }

    /**
     * A new context is made for every read, source probe and signing pass, and each call site
     * closes it by use.
     */
    private fun newNativeContext(): PfC2paNative.NativeContext = PfC2paNative.createContext(
        // Verify after reading and signing; trust checks and network fetches stay disabled.
        """
            {
              "version": 1,
              "verify": {
                "verify_after_reading": true,
                "verify_after_sign": true,
                "verify_trust": false,
                "verify_timestamp_trust": false,
                "ocsp_fetch": false,
                "remote_manifest_fetch": false
              }
            }
        """,
    )

    /**
     * The MIME type comes only from the file extension looked up in mimeTypesByExtension, and it
     * must be one of the readable types. The file contents are not sniffed.
     */
    suspend fun readFile(
        file: File,
        manifest: File?,
        operationId: String,
        onProgress: C2paProgressListener?,
    ): C2paReadResult {
        val mimeType = file.extensionMimeType()?.takeIf { it in readMimeTypes }
            ?: throw C2paException("unsupportedFormat", "Unsupported reader format: ${file.name}")
        // The check uses endsWith and ignores case, so both a.c2pa and a.C2PA are accepted.
        if (manifest != null && !manifest.extension.endsWith("c2pa", ignoreCase = true)) {
            throw C2paException("invalidArgument", "The manifest file must use the .c2pa extension.")
        }
        return read(C2paReadRequest(file, mimeType, manifest, operationId), onProgress)
    }

    /**
     * isFile is false both for directories and for paths that do not exist, so both fail here the
     * same way.
     */
    private fun ensureReadable(file: File) {
        if (!file.isFile || !file.canRead()) throw C2paException("fileNotFound", "File is not readable: ${file.name}")
    }

    /**
     * An ID stays marked until clearCancelled runs for it. Operations poll this mark, so
     * cancelling does not interrupt a native call that is already running.
     */
    fun markCancelled(operationId: String) {
        cancelledOperations.add(operationId)
    }

    fun clearCancelled(operationId: String) {
        cancelledOperations.remove(operationId)
    }

    /**
     * Reports the native library version together with the same read and write MIME lists that the
     * format checks use.
     */
    fun capabilities(): C2paCapabilities = C2paCapabilities(
        sdkVersion = PfC2paNative.nativeVersion(),
        readMimeTypes = readMimeTypes,
        writeMimeTypes = writeMimeTypes,
    )

    /**
     * There are two cancellation sources. Coroutine cancellation throws CancellationException
     * through ensureActive, and an ID marked with markCancelled throws C2paException with code
     * cancelled.
     */
    private suspend fun ensureNotCancelled(operationId: String) {
        coroutineContext.ensureActive()
        if (operationId in cancelledOperations) throw C2paException("cancelled", "Operation was cancelled.")
    }

    suspend fun materializeVerifiedMedia(
        source: MediaSource,
        expectedByteLength: Long?,
        expectedSha256: String?,
        destination: File,
        operationId: String,
        onProgress: C2paProgressListener?,
    ): MaterializedOriginalMedia {
        // Both expectations are required and checked before copying starts, with the same message
        // whichever one is missing. These checks sit outside the try, so the cancel mark is not
        // cleared when they throw.
        val length = expectedByteLength
            ?: throw C2paException("invalidArgument", "Expected byte length and SHA-256 are required for verification.")
        val digest = expectedSha256
            ?: throw C2paException("invalidArgument", "Expected byte length and SHA-256 are required for verification.")
        try {
            // Cancellation is polled through a lambda over the shared set. An unknown total is
            // reported as -1 on the operation's materializing progress.
            return OriginalMediaCopier(appContext).materializeVerified(
                input = source,
                expected = MediaFingerprint(length, digest),
                destination = destination,
                onCancelled = { operationId in cancelledOperations },
                onProgress = { completed, total ->
                    reportProgress(operationId, "materializing", completed, total ?: -1L, onProgress)
                },
            ).media
        } finally {
            // The mark is cleared on success and on failure, so the next operation with this ID
            // starts uncancelled.
            clearCancelled(operationId)
        }
    }

    /**
     * Like materializeVerifiedMedia but with no expected length or digest, and it returns the
     * copier's result directly instead of its media field.
     */
    suspend fun materializeMedia(
        source: MediaSource,
        destination: File,
        operationId: String,
        onProgress: C2paProgressListener?,
    ): MaterializedOriginalMedia {
        try {
            return OriginalMediaCopier(appContext).materialize(
                input = source,
                destination = destination,
                onCancelled = { operationId in cancelledOperations },
                onProgress = { completed, total ->
                    reportProgress(operationId, "materializing", completed, total ?: -1L, onProgress)
                },
            )
        } finally {
            clearCancelled(operationId)
        }
    }

    /**
     * Only the value valid passes. A file with no manifest reads as notPresent and is rejected
     * with validationFailed, the same as an invalid one.
     */
    suspend fun verifyAsset(
        file: File,
        manifest: File?,
        operationId: String,
        onProgress: C2paProgressListener?,
    ): C2paReadResult {
        val result = readFile(file, manifest, operationId, onProgress)
        if (result.integrityState != "valid") {
            throw C2paException("validationFailed", "Signed asset failed integrity validation.")
        }
        return result
    }

    /**
     * Returns null when ingredients were given, none qualified and signAsAiGenerated is false;
     * otherwise it returns the verified read of the signed output.
     */
    suspend fun signAsset(
        source: File,
        destination: File,
        ingredients: List<File>,
        includeOnlyAiIngredients: Boolean,
        signAsAiGenerated: Boolean,
        overwrite: Boolean,
        operationId: String,
        onProgress: C2paProgressListener?,
    ): C2paReadResult? {
        try {
            // The source must map to a writable type. The destination is compared by mapped MIME
            // type, not by extension string, so two extensions that map to the same type are
            // accepted.
            val mimeType = source.extensionMimeType()?.takeIf { it in writeMimeTypes }
                ?: throw C2paException("unsupportedFormat", "Unsupported writer format: ${source.name}")
            if (destination.extensionMimeType() != mimeType) {
                throw C2paException("invalidArgument", "Source and destination must use the same media format.")
            }
            ensureReadable(source)
            val array = JSONArray()
            // Ingredients are deduplicated by canonical path, so the same file reached by two
            // paths is read and added only once. The format check comes first, so even a duplicate
            // with an unsupported extension throws.
            val seen = LinkedHashSet<String>()
            for (file in ingredients) {
                ensureNotCancelled(operationId)
                val ingredientMimeType = file.extensionMimeType()?.takeIf { it in readMimeTypes }
                    ?: throw C2paException("unsupportedFormat", "Unsupported ingredient format: ${file.name}")
                if (!seen.add(file.canonicalPath)) continue
                // Each ingredient gets a full read and validation under the signing operation ID,
                // and its progress events go to the same listener.
                val result = readRequest(
                    C2paReadRequest(file, ingredientMimeType, null, operationId),
                    onProgress,
                    releaseOperation = false,
                )
                // An ingredient without a manifest is dropped without error, but one with a
                // manifest that fails validation aborts the whole signing.
                if (result.presence == "none") continue
                if (result.integrityState != "valid") {
                    throw C2paException("validationFailed", "Ingredient failed integrity validation: ${file.name}")
                }
                // With the filter on, a valid ingredient is kept only when ManifestParser reported
                // AI-generated content in its manifest.
                if (includeOnlyAiIngredients && !result.hasAiGeneratedContent) continue
                // Every entry here uses componentOf, so writeOnce's check that skips a parentOf
                // ingredient equal to the source never applies to these entries.
                array.put(JSONObject().apply {
                    put("path", file.path)
                    put("format", ingredientMimeType)
                    put("relationship", "componentOf")
                    put("title", file.name)
                })
            }
            // Nothing is signed when none of the given ingredients qualified.
            if (!signAsAiGenerated && ingredients.isNotEmpty() && array.length() == 0) {
                // A cancel that arrived during the ingredient reads still surfaces as cancelled
                // instead of a null result.
                ensureNotCancelled(operationId)
                return null
            }
            // Both strings are keys in digitalSourceTypes, so digitalSourceTypeCode resolves them
            // by the exact lookup.
            val digitalSourceType = if (signAsAiGenerated) {
                "http://cv.iptc.org/newscodes/digitalsourcetype/trainedAlgorithmicMedia"
            } else {
                "http://cv.iptc.org/newscodes/digitalsourcetype/digitalCreation"
            }
            // The manifest has a single c2pa.actions assertion with one created action carrying
            // the chosen digitalSourceType.
            val manifestJson = buildManifest("Signed ${destination.name}", digitalSourceType)
            // The intent is create, so writeOnce rejects a source that already has a manifest
            // unless signAsAiGenerated is true.
            return write(
                C2paWriteRequest(
                    source,
                    destination,
                    mimeType,
                    manifestJson,
                    "create",
                    digitalSourceType,
                    array.toString(),
                    signAsAiGenerated,
                    overwrite,
                    operationId,
                ),
                onProgress,
            )
        } finally {
            // write also clears the mark. Clearing here covers the early returns and throws before
            // write is reached.
            clearCancelled(operationId)
        }
    }

    /**
     * Runs on Dispatchers.IO. A failure with a retryable code recreates the credentials and runs
     * writeOnce once more; an error from the second attempt is logged and thrown.
     */
    suspend fun write(request: C2paWriteRequest, onProgress: C2paProgressListener?): C2paReadResult =
        withContext(Dispatchers.IO) {
            val operationStart = System.nanoTime()
            logPhase(request.operationId, "write.start", operationStart, "mime=${request.mimeType}")
            try {
                try {
                    writeOnce(request, onProgress, operationStart)
                } catch (original: Throwable) {
                    // Only signingFailed and keyCertificateMismatch trigger the retry. Any other
                    // error, including cancellation, propagates at once.
                    if (!isSigningRetryable(original)) throw original
                    ensureCredentials(recreate = true)
                    writeOnce(request, onProgress, operationStart)
                }
            } catch (error: Throwable) {
                logError(request.operationId, "write.failed", operationStart, error)
                throw error
            } finally {
                clearCancelled(request.operationId)
            }
        }

    /**
     * A single signing attempt. It validates the paths, probes the source, signs into a staged
     * file, verifies the staged file by reading it back and then moves it onto the destination.
     */
    private suspend fun writeOnce(
        request: C2paWriteRequest,
        onProgress: C2paProgressListener?,
        operationStart: Long,
    ): C2paReadResult {
        return request.run {
        logPhase(operationId, "validating.start", operationStart, mimeType)
        // Progress uses a 600-point scale: validating 100, preparing 200, ingredients 200 to 300,
        // signing 400, verifying 500 and finalizing 600.
        reportProgress(operationId, "validating", 100, 600, onProgress, mimeType)
        ensureReadable(source)
        // Canonical paths catch the same file reached through different relative paths or links,
        // which would otherwise be read and replaced in one pass.
        if (source.canonicalPath == destination.canonicalPath) {
            throw C2paException("invalidArgument", "Source and destination must differ.")
        }
        // parentFile is null for a bare relative name such as out.jpg, which is rejected here.
        val parent = destination.parentFile
            ?: throw C2paException("invalidArgument", "Destination requires a parent directory.")
        if (!parent.isDirectory) throw C2paException("fileNotFound", "Destination directory does not exist.")
        // Checked again at the move: without overwrite, the move throws if something has created
        // the destination by then.
        if (destination.exists() && !overwrite) {
            throw C2paException("destinationExists", "Destination already exists.")
        }
        ensureNotCancelled(operationId)
        // Probes the source with its own reader before any signer is created, so a create over
        // existing provenance fails early.
        val sourceHasManifest = sourceHasManifest(source, mimeType, operationId, operationStart)
        // For example, a source with an embedded manifest, intent create and signAsAiGenerated
        // false is rejected. With signAsAiGenerated true it is signed again.
        if (sourceHasManifest && intent == "create" && !signAsAiGenerated) {
            throw C2paException("invalidArgument", "Source already has provenance.")
        }
        // The staged file sits in the destination's own directory, so the final move stays in one
        // directory and the atomic move can be tried. The operation ID keeps the staged names of
        // concurrent operations apart.
        val staged = File(parent, ".${destination.name}.$operationId.c2pa-tmp")
        // Removes a leftover staged file from an earlier attempt, including the first pass of
        // write's retry, before signing writes to the same path.
        staged.delete()
        try {
            reportProgress(operationId, "preparing", 200, 600, onProgress)
            logPhase(operationId, "preparing.start", operationStart)
            logPhase(operationId, "credential.ensure.start", operationStart)
            // A new signer is created on every attempt, so after write's retry the second pass
            // picks up the recreated credentials.
            val signer = try {
                keystoreSigner.createDefaultSigner()
            } catch (error: Throwable) {
                logError(operationId, "credential.ensure.failed", operationStart, error)
                throw error
            }
            // The signer outlives the context and the builder: use closes the builder first, then
            // the context, then the signer.
            signer.use { activeSigner ->
                logPhase(operationId, "signer.created", operationStart)
                newNativeContext().use { context ->
                    val ingredients = JSONArray(ingredientsJson)
                    val ingredientCount = ingredients.length()
                    reportProgress(operationId, "addingIngredients", 200, 600, onProgress, "count=$ingredientCount")
                    logPhase(operationId, "builder.create.start", operationStart, "ingredientCount=$ingredientCount")
                    PfC2paNative.createBuilder(context, manifestJson).use { builder ->
                        val (rawIntent, rawDigitalSource) = intentToPair(intent, digitalSourceType)
                        PfC2paNative.nativeBuilderSetIntent(builder.handle, rawIntent, rawDigitalSource)
                        repeat(ingredientCount) { index ->
                            ensureNotCancelled(operationId)
                            val ingredient = ingredients.getJSONObject(index)
                            val ingredientSource = File(ingredient.getString("path"))
                            // The ingredient is checked again here because time may have passed
                            // since signAsset read it, or the request may not have come from
                            // signAsset at all.
                            ensureReadable(ingredientSource)
                            val relationship = ingredient.getString("relationship")
                            // The source itself is not added again as its own parent.
                            val sameAsSource = relationship == "parentOf" &&
                                ingredientSource.canonicalPath == source.canonicalPath
                            if (!sameAsSource) {
                                PfC2paNative.nativeBuilderAddIngredient(
                                    builder.handle,
                                    JSONObject()
                                        .put("title", ingredient.optString("title", ingredientSource.name))
                                        .put("relationship", relationship)
                                        .toString(),
                                    ingredient.getString("format"),
                                    ingredientSource.path,
                                )
                                // Progress is reported only for ingredients that were actually
                                // added. For example, with three ingredients, the second one
                                // reports 200 + 2*100/3 = 266.
                                reportProgress(
                                    operationId,
                                    "addingIngredients",
                                    ingredientProgress(index + 1, ingredientCount),
                                    600,
                                    onProgress,
                                    "count=$ingredientCount",
                                )
                            }
                        }
                        // 300 is reported after the loop even when some ingredients were skipped,
                        // so the bar always reaches the end of its ingredient range.
                        reportProgress(operationId, "addingIngredients", 300, 600, onProgress, "count=$ingredientCount")
                        ensureNotCancelled(operationId)
                        reportProgress(operationId, "signing", 400, 600, onProgress)
                        logPhase(operationId, "sign.start", operationStart)
                        // The signed output goes to the staged path. The destination is not
                        // touched until the output has been verified.
                        PfC2paNative.nativeBuilderSign(
                            builder.handle,
                            mimeType,
                            source.path,
                            staged.path,
                            activeSigner.handle,
                        )
                        logPhase(operationId, "sign.complete", operationStart)
                    }
                    logPhase(operationId, "builder.create.complete", operationStart)
                }
            }
            ensureNotCancelled(operationId)
            reportProgress(operationId, "verifying", 500, 600, onProgress)
            ensureNotCancelled(operationId)
            logPhase(operationId, "verify.start", operationStart)
            // Reads the staged output back with a fresh context and no sidecar. Failures that
            // concern only trust still count as valid, following integrityStateOf.
            val verified = readWithNative(
                    staged,
                    mimeType,
                    manifestFile = null,
                    operationId = operationId,
                    operationStart = operationStart,
                ).toReadResult()
            if (verified.integrityState != "valid") {
                throw C2paException("validationFailed", "Signed output failed validation.")
            }
            logPhase(operationId, "verify.complete", operationStart, "integrity=${verified.integrityState}")
            ensureNotCancelled(operationId)
            reportProgress(operationId, "finalizing", 600, 600, onProgress)
            logPhase(operationId, "finalize.start", operationStart)
            // The staged file only replaces the destination after it has passed verification, so
            // an existing destination never holds output that failed validation.
            moveFile(staged, destination, overwrite)
            logPhase(operationId, "finalize.complete", operationStart)
            staged.delete()
            return verified
        } catch (error: Throwable) {
            // On any failure, including cancellation, the staged file is removed and the
            // destination keeps whatever it held before.
            staged.delete()
            throw error
        }
        }
    }

    /**
     * Returns true when the native reader can be configured on the file and false when that fails
     * with a no-manifest message. Any other error is logged and rethrown. The reader is closed at
     * once without reading any JSON.
     */
    private fun sourceHasManifest(file: File, mimeType: String, operationId: String, startedAt: Long): Boolean {
        logPhase(operationId, "source.read.start", startedAt, "mime=$mimeType")
        val result = runCatching {
            newNativeContext().use { context ->
                PfC2paNative.configureReader(PfC2paNative.createReader(context), mimeType, file.path).use { }
            }
            true
        }.recover { error ->
            if (error.isNoManifestError()) false else {
                logError(operationId, "source.read.failed", startedAt, error)
                throw error
            }
        }.getOrThrow()
        logPhase(operationId, "source.read.complete", startedAt, "present=$result")
        return result
    }

    /**
     * Maps ingredient progress into the 200 to 300 range. With 4 ingredients, the first reports
     * 225 and the last 300. A total of 0 returns 300 directly, so there is no division by zero.
     */
    private fun ingredientProgress(completed: Int, total: Int): Long =
        if (total <= 0) 300L else 200L + completed.toLong() * 100 / total

    /**
     * Tries an atomic move first. If the file system cannot move atomically, it falls back to a
     * plain move that carries only the overwrite option.
     */
    private fun moveFile(source: File, destination: File, overwrite: Boolean) {
        val options = if (overwrite) {
            arrayOf(StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } else {
            arrayOf(StandardCopyOption.ATOMIC_MOVE)
        }
        try {
            Files.move(source.toPath(), destination.toPath(), *options)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                source.toPath(),
                destination.toPath(),
                *(if (overwrite) arrayOf(StandardCopyOption.REPLACE_EXISTING) else emptyArray()),
            )
        }
    }

    /**
     * The extension is lowercased with Locale.ROOT, so IMG.JPG and img.jpg resolve the same way
     * whatever the device locale.
     */
    private fun File.extensionMimeType(): String? =
        mimeTypesByExtension[extension.lowercase(Locale.ROOT)]

    /**
     * Resolves a name to the code passed to the native builder. An exact key match comes first.
     * Otherwise underscores and hyphens are stripped and the result is compared to each lowercased
     * key; for example, trained_algorithmic_media becomes trainedalgorithmicmedia and resolves to
     * 12.
     */
    private fun digitalSourceTypeCode(digitalSourceType: String?): Int {
        if (digitalSourceType == null || digitalSourceType.isBlank()) {
            throw C2paException("invalidArgument", "Create intent requires digitalSourceType.")
        }
        digitalSourceTypes[digitalSourceType]?.let { return it }
        val normalized = digitalSourceType.replace("_", "").replace("-", "").lowercase(Locale.ROOT)
        return digitalSourceTypes.entries.firstOrNull { it.key.lowercase(Locale.ROOT) == normalized }?.value
            ?: throw C2paException("invalidArgument", "Unsupported digitalSourceType: $digitalSourceType")
    }

    /**
     * Only create uses the digital source type. Edit and update pass 0 for it and ignore whatever
     * value was given.
     */
    private fun intentToPair(intent: String, digitalSourceType: String?): Pair<Int, Int> = when (intent) {
        "create" -> 0 to digitalSourceTypeCode(digitalSourceType)
        "edit" -> 1 to 0
        "update" -> 2 to 0
        else -> throw C2paException("invalidArgument", "Unknown manifest intent: $intent")
    }

    /**
     * The claim generator name, the title and the single created action are all fixed here. The
     * only inputs that vary are the title text and the digitalSourceType.
     */
    private fun buildManifest(title: String, digitalSourceType: String): String = JSONObject().apply {
        put("claim_generator", "Example Studio")
        put("claim_generator_info", JSONArray().put(JSONObject().put("name", "Example Studio")))
        put("title", title)
        put("assertions", JSONArray().put(JSONObject().apply {
            put("label", "c2pa.actions")
            put("data", JSONObject().put("actions", JSONArray().put(JSONObject().apply {
                put("action", ClaimAction.CREATED.value)
                put("digitalSourceType", digitalSourceType)
            })))
        }))
    }.toString()

    /**
     * Logs under a fixed label instead of an operation ID. recreate=true is passed straight
     * through to loadOrCreateCredentials.
     */
    private fun ensureCredentials(recreate: Boolean): CredentialInfo {
        val operationStart = System.nanoTime()
        logPhase("local-credential-v2", "credential.ensure.start", operationStart)
        return try {
            keystoreSigner.loadOrCreateCredentials(recreate).also {
                logPhase(
                    "local-credential-v2",
                    "credential.ensure.complete",
                    operationStart,
                    "created=${it.created} hardwareBacked=${it.isHardwareBacked}",
                )
            }
        } catch (error: Throwable) {
            logError("local-credential-v2", "credential.ensure.failed", operationStart, error)
            throw error
        }
    }

    /**
     * Any error that is not a C2paException has a null code, so it never counts as retryable.
     */
    private fun isSigningRetryable(error: Throwable): Boolean {
        val code = (error as? C2paException)?.errorCode
        return code == "signingFailed" || code == "keyCertificateMismatch"
    }

    /**
     * Matches substrings of the message without regard to case. A null message becomes empty text
     * and so never matches.
     */
    private fun Throwable.isNoManifestError(): Boolean {
        val text = message ?: ""
        return text.contains("manifest not found", ignoreCase = true) ||
            text.contains("no manifest", ignoreCase = true) ||
            text.contains("no jumbf", ignoreCase = true) ||
            text.contains("manifeststoremissing", ignoreCase = true)
    }

    /**
     * The listener is invoked synchronously on the calling thread, which is the IO dispatcher
     * inside read and write.
     */
    private fun reportProgress(
        operationId: String,
        phase: String,
        completed: Long,
        total: Long,
        listener: C2paProgressListener?,
        message: String? = null,
    ) {
        listener?.invoke(C2paProgress(operationId, phase, completed, total, message))
    }

    private fun logPhase(operationId: String, phase: String, startedAt: Long, detail: String? = null) {
        // Integer division truncates, so 1,999,999 ns is logged as 1 ms.
        val elapsedMs = (System.nanoTime() - startedAt) / 1000000L
        val suffix = detail?.let { " $it" }
        Log.d("PfC2paClient", "operation=$operationId phase=$phase elapsedMs=$elapsedMs" + (suffix ?: ""))
    }

    private fun logError(operationId: String, phase: String, startedAt: Long, error: Throwable) {
        Log.e(
            "PfC2paClient",
            "operation=$operationId phase=$phase elapsedMs=${(System.nanoTime() - startedAt) / 1000000L}" +
                " error=${error.javaClass.simpleName}: ${error.message}",
            error,
        )
    }

    /**
     * Missing keys fall back to defaults: manifestJson {}, presence none and integrityState
     * invalid. The whole raw JSON string is kept as the first field of the result.
     */
    private fun String.toReadResult(): C2paReadResult {
        val root = JSONObject(this)
        val manifestJson = root.optString("manifestJson", "{}")
        val presence = root.optString("presence", "none")
        val integrityState = root.optString("integrityState", "invalid")
        val hasAiGeneratedContent = ManifestParser.containsAiContent(manifestJson)
        val statuses = parseStatuses(manifestJson)
        val detailedJson = root.optString("detailedJson").takeIf { it.isNotBlank() }
        val remoteUrl = root.optString("remoteUrl").takeIf { it.isNotBlank() }
        return C2paReadResult(
            this,
            presence,
            integrityState,
            hasAiGeneratedContent,
            statuses,
            manifestJson,
            detailedJson,
            remoteUrl,
        )
    }

    private fun parseStatuses(json: String): List<C2paValidationStatus> {
        // Manifest text that does not parse gives an empty list instead of an error.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val statuses = mutableListOf<C2paValidationStatus>()
        // Walks the JSON recursively. An object becomes a status only when it is reached below a
        // key that contains validation or is named success or failure, and once set, that flag
        // holds for every descendant. For example,
        // {"validation_results":{"success":[{"code":"x"}]}} yields one status with code x.
        fun collect(value: Any?, underValidation: Boolean = false) {
            when (value) {
                is JSONArray -> repeat(value.length()) { collect(value.opt(it), underValidation) }
                is JSONObject -> {
                    if (underValidation) {
                        // The code is taken from code and falls back to status_code. An object
                        // with neither adds nothing, but its children are still walked.
                        val code = value.optString("code", value.optString("status_code", "")).takeIf(String::isNotBlank)
                        if (code != null) {
                            statuses += C2paValidationStatus(
                                code = code,
                                url = value.optString("url").takeIf(String::isNotBlank),
                                explanation = value.optString("explanation", value.optString("message", "")).takeIf(String::isNotBlank),
                                success = value.opt("success") as? Boolean,
                            )
                        }
                    }
                    value.keys().forEach { key ->
                        collect(
                            value.opt(key),
                            underValidation || key.contains("validation", ignoreCase = true) || key == "success" || key == "failure",
                        )
                    }
                }
            }
        }
        collect(root)
        return statuses
    }

    // Failures that only concern trust do not make the manifest invalid.
    private fun integrityStateOf(manifestJson: String): String {
        // Only codes found below a key named failure count. With none, the manifest is valid. If
        // every code contains trust, it is also valid; for example, a.untrusted alone gives valid,
        // while adding b.mismatch gives invalid.
        val codes = mutableListOf<String>()
        // JSONObject throws on text that does not parse. Inside readWithNative, that error
        // propagates unless its message looks like a no-manifest error.
        collectErrorCodes(JSONObject(manifestJson), codes = codes)
        if (codes.isEmpty()) return "valid"
        return if (codes.all { it.contains("trust", ignoreCase = true) }) "valid" else "invalid"
    }

    /**
     * Once inside a failure subtree, every string value is collected. So a failure entry
     * {"code":"a","explanation":"b"} adds a from the object itself, then a and b again from its
     * string fields.
     */
    private fun collectErrorCodes(value: Any?, inFailure: Boolean = false, codes: MutableList<String>) {
        when (value) {
            is JSONObject -> {
                if (inFailure) {
                    value.optString("code", value.optString("status_code", "")).takeIf(String::isNotBlank)?.let(codes::add)
                }
                value.keys().forEach {
                    collectErrorCodes(value.opt(it), inFailure || it == "failure", codes)
                }
            }
            is JSONArray -> repeat(value.length()) { collectErrorCodes(value.opt(it), inFailure, codes) }
            is String -> if (inFailure) codes.add(value)
        }
    }

    companion object {
        /**
         * Maps names, plus the two full source-type strings that signAsset uses, to the integer
         * codes that nativeBuilderSetIntent receives. Several keys can share a code.
         */
        private val digitalSourceTypes = mapOf(
            "Empty" to 0,
            "TrainedAlgorithmicData" to 1,
            "DigitalCapture" to 2,
            "ComputationalCapture" to 3,
            "NegativeFilm" to 4,
            "PositiveFilm" to 5,
            "Print" to 6,
            "HumanEdits" to 7,
            "CompositeWithTrainedAlgorithmicMedia" to 8,
            "AlgorithmicallyEnhanced" to 9,
            "DigitalCreation" to 10,
            "http://cv.iptc.org/newscodes/digitalsourcetype/digitalCreation" to 10,
            "DataDrivenMedia" to 11,
            "TrainedAlgorithmicMedia" to 12,
            "http://cv.iptc.org/newscodes/digitalsourcetype/trainedAlgorithmicMedia" to 12,
            "AlgorithmicMedia" to 13,
            "ScreenCapture" to 14,
            "VirtualRecording" to 15,
            "Composite" to 16,
            "CompositeCapture" to 17,
            "CompositeSynthetic" to 18,
        )
        /**
         * These lists drive both capabilities() and every format check, so the advertised types
         * and the accepted types always match.
         */
        private val readMimeTypes = SupportedMediaTypes.readMimeTypes
        private val writeMimeTypes = SupportedMediaTypes.writeMimeTypes
        private val mimeTypesByExtension = SupportedMediaTypes.mimeTypesByExtension
    }
}
