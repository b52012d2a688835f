/*
 * Paths without the flutter_assets/ prefix come back unchanged. Asset paths are copied into the
 * app cache directory under the same relative path, and that cache path is returned.
 */
package app.media

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 解析 Flutter asset，若为 assets 中的文件则复制到缓存并返回缓存路径。
 */
object AssetFileResolver {
    /**
     * @param flutterAssetFilePath 传入的路径，可能是普通路径或 flutter_assets/ 下的 asset 路径
     * @return 可用于 File 或 Uri.fromFile 的真实文件路径
     */
    fun resolveAssetPath(context: Context, flutterAssetFilePath: String): String {
        if (!flutterAssetFilePath.startsWith("flutter_assets/")) {
            return flutterAssetFilePath
        }
        val assetManager = context.assets
        // The descriptor is opened before the cache check, so the asset must open even when a
        // cached copy exists. The finally block closes it.
        val afd = assetManager.openFd(flutterAssetFilePath)
        val cacheFile = File(context.cacheDir, flutterAssetFilePath)
        try {
            val inputStream = afd.createInputStream()
            inputStream.use {
                // An existing cache file is reused as is, with no comparison against the asset.
                if (cacheFile.exists()) {
                    inputStream.close()
                    return cacheFile.absolutePath
                }
                cacheFile.parentFile?.mkdirs()
                // Copying to a .tmp file and then renaming means cacheFile only appears once it is
                // fully written. On failure the tmp file is deleted and the exception goes to the
                // caller.
                val tmpFile = File(cacheFile.path + ".tmp")
                try {
                    FileOutputStream(tmpFile).use { output ->
                        inputStream.copyTo(output)
                    }
                    if (!tmpFile.renameTo(cacheFile)) {
                        throw IOException("Cannot rename ${tmpFile.path} to ${cacheFile.path}")
                    }
                } catch (e: Exception) {
                    tmpFile.delete()
                    throw e
                }
            }
        } finally {
            afd.close()
        }
        return cacheFile.absolutePath
    }
}
