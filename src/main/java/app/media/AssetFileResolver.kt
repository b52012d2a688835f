package app.media

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * 解析 Flutter asset，若为 assets 中的文件则复制到缓存并返回缓存路径。
 */
object AssetFileResolver {
    /**
     * @param flutterAssetFilePath 传入的路径，可能是普通路径或 flutter_assets/ 下的 asset 路径
     * @return 可用于 File 或 Uri.fromFile 的真实文件路径
     */
    fun resolveAssetPath(context: Context, flutterAssetFilePath: String): String {
        // Paths outside flutter_assets/ are returned unchanged, without checking that they exist.
        if (!flutterAssetFilePath.startsWith("flutter_assets/")) {
            return flutterAssetFilePath
        }
        val assetManager = context.assets
        // openFd only works for assets stored uncompressed in the APK and throws otherwise.
        val afd = assetManager.openFd(flutterAssetFilePath)
        val inputStream = afd.createInputStream()
        val cacheFile = File(context.cacheDir, flutterAssetFilePath)
        // An existing cache copy is returned as is; its content is not compared with the asset.
        if (cacheFile.exists()) {
            inputStream.close()
            return cacheFile.absolutePath
        }
        cacheFile.parentFile?.mkdirs()
        FileOutputStream(cacheFile).use { output ->
            inputStream.copyTo(output)
        }
        inputStream.close()
        return cacheFile.absolutePath
    }
}
