/*
 * Creates any missing parent directories for the file path held in the string.
 */
package app.media5

import java.io.File

fun String.ensureParentDir() {
    val file = File(this)
    if (!file.parentFile.exists()) file.parentFile.mkdirs()
}
