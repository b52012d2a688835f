/*
 * Describes one write: source and destination files, MIME type, manifest and ingredients JSON,
 * intent, an optional digital source type, flags for AI-generated signing and overwriting, and an
 * operation id; toString prints every field under the label PfC2paWriteRequest.
 */
package app.c2pa

import java.io.File

data class C2paWriteRequest(
    val source: File,
    val destination: File,
    val mimeType: String,
    val manifestJson: String,
    val intent: String,
    val digitalSourceType: String?,
    val ingredientsJson: String,
    val signAsAiGenerated: Boolean,
    val overwrite: Boolean,
    val operationId: String,
) {
    override fun toString(): String =
        "PfC2paWriteRequest(source=$source, destination=$destination, mimeType=$mimeType" +
            ", manifestJson=$manifestJson, intent=$intent, digitalSourceType=$digitalSourceType" +
            ", ingredientsJson=$ingredientsJson, signAsAiGenerated=$signAsAiGenerated" +
            ", overwrite=$overwrite, operationId=$operationId)"
}
