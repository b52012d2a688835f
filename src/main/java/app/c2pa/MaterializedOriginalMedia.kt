/*
 * Ties a file to a resource type string and a MediaFingerprint, and toString prints them under the
 * label PfMaterializedOriginalMedia.
 */
package app.c2pa

import java.io.File

data class MaterializedOriginalMedia(
    val file: File,
    val resourceType: String,
    val fingerprint: MediaFingerprint,
) {
    override fun toString(): String =
        "PfMaterializedOriginalMedia(file=$file, resourceType=$resourceType, fingerprint=$fingerprint)"
}
