/*
 * Copies a bundled asset into the app's cache directory and returns the cached file's absolute
 * path. The cache file is named by the asset path's last segment, and an existing file with that
 * name is reused without copying again.
 */
package app.media2

import android.content.Context

import java.io.File
import java.io.FileOutputStream

object AssetCache {

    fun copyToCache(context: Context, assetFilePath: String): String {
        // 路径中含 "/" 时只取最后一段作为文件名
        val fileName = if (assetFilePath.contains("/")) {
            assetFilePath.substringAfterLast("/")
        } else {
            assetFilePath
        }

        val cacheFile = File(context.cacheDir, fileName)
        if (cacheFile.exists()) {
            // 已存在则直接返回
            return cacheFile.absolutePath
        }

        // 从 assets 读取文件
        try {
            context.assets.open(assetFilePath).use { input ->
                FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            // A failed copy deletes the partly written file before rethrowing, so the exists check
            // above never returns a truncated copy.
            cacheFile.delete()
            throw e
        }

        return cacheFile.absolutePath
    }
}
