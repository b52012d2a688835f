package app.log

import java.io.File

object FileUtils {
    /** Deletes the file, or the directory with all it holds; a missing one is left alone. */
    @JvmStatic
    fun deleteRecursive(file: File): Boolean = !file.exists() || file.deleteRecursively()
}
