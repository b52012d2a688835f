/*
 * Converts MediaStore media types to small codes (image 1, video 2, audio 3, anything else 0). It
 * maps those codes back to the matching external content collection and builds item URIs from row
 * ids.
 */
package app.media5

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

object MediaUris {
    fun toMediaTypeCode(mediaType: Int): Int {
        return when (mediaType) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> 2
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> 3
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> 1
            else -> 0
        }
    }

    fun mediaUri(mediaTypeCode: Int): Uri {
        return when (mediaTypeCode) {
            1 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            3 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
    }

    fun uriForId(id: Long, mediaTypeCode: Int): Uri {
        // For example, id 42 with code 2 gives the external video collection URI with /42
        // appended.
        return ContentUris.withAppendedId(mediaUri(mediaTypeCode), id)
    }
}
