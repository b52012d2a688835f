/*
 * Copies an asset under flutter_assets/ into the cache directory, keeping its relative path, and
 * returns the cached file's absolute path. Any other path is returned unchanged.
 */
package app.media2

import android.content.Context

import java.io.File
import java.io.FileOutputStream

object FlutterAssetCache {

    fun copyToCache(context: Context, flutterAssetFilePath: String): String {
        // 1. 非Flutter资源，直接返回输入路径
        if (!flutterAssetFilePath.startsWith("flutter_assets/")) {
            return flutterAssetFilePath
        }

        // The asset is opened before the cache check, so a missing or compressed asset throws even
        // when a cached copy exists.
        val assetFileDescriptor = context.assets.openFd(flutterAssetFilePath)
        val inputStream = assetFileDescriptor.createInputStream()

        // 2. 目标缓存文件（Flutter 路径在 cacheDir 下）
        val cacheFile = File(context.cacheDir, flutterAssetFilePath)

        // 3. 已存在则直接返回
        if (cacheFile.exists()) {
            inputStream.close()
            return cacheFile.absolutePath
        }

        // 4. 确保父目录存在（例如 "some_path/asset.mp4" 中的 some_path）
        cacheFile.parentFile?.mkdirs()

        // 5. 拷贝文件
        val tmpFile = File(cacheFile.path + ".tmp")
        // Writing to a .tmp file and renaming it means cacheFile appears only after the copy has
        // finished.
        inputStream.use {
            FileOutputStream(tmpFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        tmpFile.renameTo(cacheFile)

        return cacheFile.absolutePath
    }
}
