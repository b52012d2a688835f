/*
 * Turns a media source (local file, MediaStore item or document URI) into a readable file plus a
 * SHA-256 fingerprint of its bytes. materialize runs on the IO dispatcher: it resolves a display
 * name, then either uses an existing readable file as is or copies the bytes into a fresh file
 * under the destination, and finally hashes the chosen file. materializeVerified checks that
 * fingerprint against an expected size and digest. Copying and hashing share one cancellation
 * check and one progress callback, so a copied source reports progress once for the copy and again
 * for the hash.
 */
package app.c2pa

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class OriginalMediaCopier(context: Context) {
  private val context = context.applicationContext
  private val contentResolver = this.context.contentResolver

  suspend fun materialize(
    input: MediaSource,
    destination: File,
    onCancelled: () -> Boolean,
    onProgress: ((Long, Long?) -> Unit)?
  ): MaterializedOriginalMedia = withContext(Dispatchers.IO) {
    ensureDirectory(destination)
    ensureNotCancelled(onCancelled)
    val displayName = resolveFileName(input)
    // The random UUID prefix keeps copies unique within the destination, and
    // File(displayName).name drops any directory part of the name, so "a/b.jpg" becomes
    // "<uuid>_b.jpg" and the copy stays inside the destination.
    val output = File(destination, "${UUID.randomUUID()}_${File(displayName).name}")
    try {
      val result = when (input) {
        is MediaSource.LocalFile -> {
          // A local file is never copied; the caller's file itself is returned and hashed.
          if (!input.file.isFile) throw C2paException("fileNotFound", "Original media file does not exist.")
          input.file to "localFile"
        }
        is MediaSource.MediaStoreLocator -> {
          val uri = toMediaStoreUri(input.locator)
          // Prefer a readable file path from the _data column; otherwise copy through the ContentResolver
          val directPath = queryFilePath(uri)
          // A readable direct path is used as is before Android 10 (no redaction there) or when
          // the media-location grant is held; otherwise the original-bytes request and its
          // permission check apply.
          if (
            directPath != null &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
              context.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") ==
              PackageManager.PERMISSION_GRANTED)
          ) {
            Log.d(TAG, "Using direct MediaStore file path: ${directPath.absolutePath}")
            directPath to "androidMediaStore"
          } else {
            // Without a usable direct path, the bytes are copied into output through the
            // original-bytes request, which has its own permission check.
            copyMediaStoreUri(uri, output, onCancelled, onProgress)
            output to "androidMediaStore"
          }
        }
        is MediaSource.DocumentUri -> {
          // A null stream means the provider exposed nothing; -1 tells copyStream the size is
          // unknown, so it skips the truncation check.
          contentResolver.openInputStream(input.uri)?.use { stream ->
            copyStream(stream, output, -1L, onCancelled, onProgress)
          } ?: throw C2paException(
            "originalMediaUnavailable",
            "Document provider did not expose the requested bytes."
          )
          output to "androidDocument"
        }
      }
      ensureNotCancelled(onCancelled)
      val fingerprint = fingerprint(result.first, onCancelled, onProgress)
      // Size is the count of bytes actually hashed, so a zero-byte source or copy is rejected
      // here, and the catch below removes any copy.
      if (fingerprint.size <= 0L) {
        throw C2paException("ioFailure", "Original media is empty.")
      }
      MaterializedOriginalMedia(
        file = result.first,
        resourceType = result.second,
        fingerprint = fingerprint
      )
    } catch (error: Throwable) {
      // output is only written on the copy paths; when the result is an existing file this name
      // was never created, so the delete leaves the source untouched. Cancellation errors are
      // rethrown the same way.
      output.delete()
      throw error
    }
  }

  suspend fun materializeVerified(
    input: MediaSource,
    expected: MediaFingerprint,
    destination: File,
    onCancelled: () -> Boolean,
    onProgress: ((Long, Long?) -> Unit)?
  ): VerifiedOriginalMedia {
    val materialized = materialize(input, destination, onCancelled, onProgress)
    // The digest is compared without case because fingerprint emits lowercase hex while the
    // expected value may be upper case.
    if (
      materialized.fingerprint.size != expected.size ||
      !materialized.fingerprint.digest.equals(expected.digest, ignoreCase = true)
    ) {
      // Only remove copies made into the destination, never the caller's original file
      if (materialized.file.parentFile == destination) {
        materialized.file.delete()
      }
      throw C2paException(
        "originalMediaMismatch",
        "Materialized bytes do not match the recorded original-media fingerprint."
      )
    }
    return VerifiedOriginalMedia(materialized)
  }

  /** Copies [input] to [output]; a negative [expectedSize] means the size is unknown. */
  private suspend fun copyStream(
    input: InputStream,
    output: File,
    expectedSize: Long,
    onCancelled: () -> Boolean,
    onProgress: ((Long, Long?) -> Unit)?
  ) {
    // Progress reports the known size raised to the bytes copied so far, so with expectedSize 100
    // and 150 bytes read the total shown is 150; an unknown size is reported as null.
    FileOutputStream(output).use { stream ->
      val buffer = ByteArray(128 * 1024)
      var copied = 0L
      ensureNotCancelled(onCancelled)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (read != 0) {
          stream.write(buffer, 0, read)
          copied += read.toLong()
          onProgress?.invoke(copied, expectedSize.takeIf { it >= 0L }?.coerceAtLeast(copied))
        }
        ensureNotCancelled(onCancelled)
      }
      // Syncing forces the bytes to storage before the file is reopened for hashing.
      stream.fd.sync()
      // Both a short copy and a longer one than the reported size fail here; the caller's catch
      // then deletes the partial file.
      if (expectedSize >= 0L && copied != expectedSize) {
        throw C2paException("ioFailure", "Original media copy was truncated.")
      }
    }
  }

  private suspend fun copyMediaStoreUri(
    uri: Uri,
    output: File,
    onCancelled: () -> Boolean,
    onProgress: ((Long, Long?) -> Unit)?
  ) {
    // setRequireOriginal is only applied to MediaStore content URIs, so any other scheme or
    // authority is refused before the permission check.
    if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != MediaStore.AUTHORITY) {
      throw C2paException("invalidArgument", "MediaStore source must use a media content URI.")
    }
    if (
      context.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw C2paException(
        "originalMediaPermissionDenied",
        "ACCESS_MEDIA_LOCATION is required to request original media bytes."
      )
    }
    val originalUri = MediaStore.setRequireOriginal(uri)
    // statSize is passed as the expected size; a negative value disables the truncation check in
    // copyStream.
    val descriptor = contentResolver.openFileDescriptor(originalUri, "r")
      ?: throw C2paException("originalMediaUnavailable", "MediaStore did not expose an original file descriptor.")
    descriptor.use { owned ->
      FileInputStream(owned.fileDescriptor).use { input ->
        copyStream(input, output, owned.statSize, onCancelled, onProgress)
      }
    }
  }

  private suspend fun fingerprint(
    file: File,
    onCancelled: () -> Boolean,
    onProgress: ((Long, Long?) -> Unit)?
  ): MediaFingerprint {
    val digest = MessageDigest.getInstance("SHA-256")
    // file.length() only feeds the progress total; the recorded size is the number of bytes read,
    // which may differ if the file changes while being hashed.
    val total = file.length()
    var processed = 0L
    val buffer = ByteArray(128 * 1024)
    FileInputStream(file).use { input ->
      ensureNotCancelled(onCancelled)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (read != 0) {
          digest.update(buffer, 0, read)
          processed += read.toLong()
          onProgress?.invoke(processed, total.coerceAtLeast(processed))
        }
        ensureNotCancelled(onCancelled)
      }
    }
    // Each digest byte becomes two lowercase hex digits, giving a 64-character string for SHA-256.
    return MediaFingerprint(processed, digest.digest().joinToString("") { "%02x".format(it) })
  }

  /**
   * Without a queryable display name the copy is named after "original-media.bin".
   */
  private fun resolveFileName(input: MediaSource): String = when (input) {
    is MediaSource.LocalFile -> input.file.name
    is MediaSource.MediaStoreLocator -> queryDisplayName(toMediaStoreUri(input.locator))
      ?: "original-media.bin"
    is MediaSource.DocumentUri -> queryDisplayName(input.uri) ?: "original-media.bin"
  }

  /**
   * Any query failure or missing column yields null, which makes resolveFileName fall back to its
   * default name.
   */
  private fun queryDisplayName(uri: Uri): String? = runCatching {
    contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
      ?.use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        val index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        if (index >= 0) cursor.getString(index) else null
      }
  }.getOrNull()

  /**
   * Try to query the actual file system path from MediaStore using the _data column.
   * Returns null if the path cannot be determined or the file is not accessible.
   */
  private fun queryFilePath(uri: Uri): File? {
    // A path is only returned when it names an existing regular file this process can read;
    // failures are logged and treated as no path.
    return runCatching {
      contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
        ?.use { cursor ->
          if (!cursor.moveToFirst()) return@use null
          val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
          if (index < 0) return@use null
          val path = cursor.getString(index)
          if (path.isNullOrBlank()) return@use null
          File(path)
        }
        ?.takeIf { it.isFile && it.canRead() }
    }.onFailure {
      Log.d(TAG, "MediaStore file-path lookup failed for $uri; using ContentResolver.", it)
    }.getOrNull()
  }

  private fun toMediaStoreUri(locator: String): Uri {
    val parsed = Uri.parse(locator)
    if (parsed.scheme == ContentResolver.SCHEME_CONTENT && parsed.authority == MediaStore.AUTHORITY) {
      return parsed
    }
    val id = locator.toLongOrNull() ?: throw C2paException("invalidArgument", "Invalid MediaStore locator.")
    val base = sequenceOf(
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    )
    return base.map { ContentUris.withAppendedId(it, id) }.firstOrNull { candidate ->
      runCatching {
        contentResolver.query(candidate, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
          ?.use { it.moveToFirst() } == true
      }.getOrDefault(false)
    } ?: throw C2paException("fileNotFound", "MediaStore item was not found.")
  }

  private fun ensureDirectory(directory: File) {
    // An existing path that is not a directory fails too, as does a directory mkdirs could not
    // create.
    if ((!directory.exists() && !directory.mkdirs()) || !directory.isDirectory) {
      throw C2paException("ioFailure", "Destination is not a directory.")
    }
  }

  private suspend fun ensureNotCancelled(onCancelled: () -> Boolean) {
    // Coroutine cancellation surfaces as a CancellationException first; only then is the caller's
    // own flag checked and turned into a "cancelled" C2paException.
    currentCoroutineContext().ensureActive()
    if (onCancelled()) throw C2paException("cancelled", "Operation was cancelled.")
  }

  private companion object {
    const val TAG = "PfOriginalMedia"
  }
}
