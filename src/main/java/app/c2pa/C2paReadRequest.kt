package app.c2pa

import java.io.File
import java.util.UUID

/**
 * Parameters for reading Content Credentials from a file.
 */
data class C2paReadRequest(
  val source: File,
  val mimeType: String,
  val manifest: File? = null,
  val operationId: String = UUID.randomUUID().toString(),
) {
  /**
   * Requests built with the default each get a fresh random UUID as operationId.
   */
  override fun toString(): String =
    "PfC2paReadRequest(source=$source, mimeType=$mimeType, manifest=$manifest, operationId=$operationId)"
}
