/*
 * Builds Graph API POST requests to me/staging_resources that upload an image given as a file or
 * content Uri. Uri requests for files go to uploadFileRequest, which opens a read-only descriptor.
 * Both attach the resource under "file" with the type image/png.
 */
package app.facebook.staging

import core.HttpMethod
import core.InvalidUriException
import util.UriSchemes
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.GraphRequest
import java.io.File
import java.io.FileNotFoundException

internal object StagingUploader {

  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun uploadUriRequest(accessToken: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
    val path = imageUri.path
    // A file Uri without a path falls through to the content check and then to the exception.
    if (UriSchemes.isFileUri(imageUri) && path != null) {
      return uploadFileRequest(accessToken, File(path), callback)
    }
    if (UriSchemes.isContentUri(imageUri)) {
      return GraphRequest(
        accessToken, "me/staging_resources",
        Bundle(1).apply { putParcelable("file", GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")) },
        HttpMethod.POST, callback)
    }
    // Any other scheme, such as http, is rejected.
    throw InvalidUriException("The image Uri must be either a file:// or content:// Uri")
  }

  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun uploadFileRequest(accessToken: AccessToken?, file: File?, callback: GraphRequest.Callback?): GraphRequest {
    // Opening the file here means a missing file throws FileNotFoundException before any request
    // is built.
    val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    return GraphRequest(
      accessToken, "me/staging_resources",
      Bundle(1).apply { putParcelable("file", GraphRequest.ParcelableResourceWithMimeType(fd, "image/png")) },
      HttpMethod.POST, callback)
  }
}
