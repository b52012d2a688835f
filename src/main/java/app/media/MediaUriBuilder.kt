package app.media

import android.net.Uri
import android.provider.MediaStore

/**
 * 根据 typeInt 与 id 拼装内容 Uri。
 * typeInt: 1=Video, 2=Audio, 其他=Image
 */
object MediaUriBuilder {

    /**
     * @param typeInt 类型：1=视频, 2=音频, 其他=图片
     * @param id 媒体 ID
     * @return 对应的 content Uri，id < 0 时返回 Uri.EMPTY
     */
    fun buildMediaUri(typeInt: Long, id:Long): Uri {
        // Only negative ids give Uri.EMPTY; zero is accepted.
        if (id < 0) return Uri.EMPTY
        // Any typeInt other than 1 or 2, including 0 or unknown values, maps to images.
        val baseUri = when (typeInt) {
            1L -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            2L -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        return Uri.withAppendedPath(baseUri, id.toString())
    }
}
