package app.c2pa

import android.net.Uri
import java.io.File

/** Where original media is read from: a local file, a MediaStore item or a document URI. */
sealed class MediaSource {
  data class LocalFile(val file: File) : MediaSource()

  /** A full content://media URI or a bare numeric MediaStore id. */
  data class MediaStoreLocator(val locator: String) : MediaSource()

  data class DocumentUri(val uri: Uri) : MediaSource()
}
