package app.media

import android.content.ContentUris
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import androidx.collection.LruCache
import androidx.exifinterface.media.ExifInterface
import app.context.AppContextHolder
import app.log.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

object MediaUtils {

  //region image

  @Throws(IOException::class)
  private fun openInputStream2(`currentContext`: Context, srcPath: String): InputStream? {
    // Opens the source only so decodeImage can read EXIF from it. The result is null only when the
    // ContentResolver returns no stream; the caller must close it.
    return if (srcPath.startsWith("assets://")) `currentContext`.assets.open(srcPath.replace("assets://", ""))
    else if (srcPath.startsWith("content://")) `currentContext`.contentResolver.openInputStream(Uri.parse(srcPath))
    else if (srcPath.startsWith("file://")) FileInputStream(File(srcPath.substring(7)))
    else FileInputStream(File(srcPath))
  }

  private fun decodeBitmap(currentContext: Context, srcPath: String, options: BitmapFactory.Options): Bitmap? {
    var bitmap: Bitmap? = null
    // Streams opened here are closed by use. With inJustDecodeBounds set, the result is null but
    // options.outWidth and outHeight are filled, which is how decodeImage reads the size without
    // decoding pixels.
    if (srcPath.startsWith("assets://")) {
      currentContext.assets.open(srcPath.replace("assets://", "")).use {
        bitmap = BitmapFactory.decodeStream(it, null, options)
      }
    } else if (srcPath.startsWith("content://")) {
      currentContext.contentResolver.openInputStream(Uri.parse(srcPath))?.use {
        bitmap = BitmapFactory.decodeStream(it, null, options)
      }
    } else if (srcPath.startsWith("file://")) {
      val path = srcPath.substring(7)
      bitmap = BitmapFactory.decodeFile(path, options)
    } else {
      bitmap = BitmapFactory.decodeFile(srcPath, options)
    }
    return bitmap
  }

  fun decodeImage(context: Context, image: String, height: Int, width: Int): Bitmap? {
    // EXIF orientation is read first and falls back to 0 on any I/O or runtime error, so a missing
    // or unreadable tag means no rotation.
    val orientation = try {
      val input = openInputStream2(context, image)
      if (input == null) {
        0
      } else {
        input.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }
      }
    } catch (e: IOException) {
      Logger.error("MediaUtils", "read exif orientation failed: $image", e)
      0
    } catch (e: RuntimeException) {
      Logger.error("MediaUtils", "read exif orientation failed: $image", e)
      0
    }
    // Flip orientations get the same turn as their matching rotation, and no mirror is applied. A
    // turn of -270 is the same as +90.
    val orientationDegree = when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_180,
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> -180

      ExifInterface.ORIENTATION_TRANSPOSE,
      ExifInterface.ORIENTATION_ROTATE_90 -> -270

      ExifInterface.ORIENTATION_TRANSVERSE,
      ExifInterface.ORIENTATION_ROTATE_270 -> -90

      else -> 0
    }
    val info = BitmapFactory.Options().apply { this.inJustDecodeBounds = true }
    decodeBitmap(context, image, info)
    // A zero or negative size from the bounds-only decode means the source could not be read as an
    // image.
    if (info.outWidth <= 0 || info.outHeight <= 0) return null

    var outWidth = info.outWidth
    var outHeight = info.outHeight

    var resultWidth = width
    var resultHeight = height

    // If only one target side is given, the other keeps the source aspect. For example, a
    // 4000x3000 image with height 300 and width 0 gets a width of 300 / 3000 * 4000 = 400. If both
    // are given, they are used as they are, even if the aspect changes.
    if (resultWidth > 0 || resultHeight > 0) {
      if (resultWidth <= 0) resultWidth = (resultHeight.toFloat() / outHeight * outWidth).roundToInt()
      else if (resultHeight <= 0) resultHeight = (resultWidth.toFloat() / outWidth * outHeight).roundToInt()
    } else {
      // only use orgin size
      resultWidth = outWidth
      resultHeight = outHeight
    }

    val info2 = BitmapFactory.Options().apply {
      this.inJustDecodeBounds = false
      this.inDither = true
      this.inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    // Subsampling shrinks the decode by a power of two while both sides stay at least the target.
    // In the 4000x3000 to 400x300 case this gives 8, a 500x375 decode, which is then scaled down
    // exactly.
    info2.inSampleSize = calculateInSampleSize(outWidth, outHeight, resultWidth, resultHeight)

    val bitmap = decodeBitmap(context, image, info2) ?: return null
    // This shortcut applies only when subsampling already hit the exact size and no rotation is
    // needed.
    if (bitmap.width == resultWidth && bitmap.height == resultHeight && orientationDegree == 0) {
      return bitmap
    }
    // createScaledBitmap can hand back the same instance when no scaling is needed, so the source
    // is recycled only when a new bitmap was made.
    val newBitmap = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true).also { newBitmap1 ->
      if (newBitmap1 != bitmap) bitmap.recycle()
    }

    if (orientationDegree == 0) return newBitmap
    val matrix = Matrix()
    matrix.postRotate(orientationDegree.toFloat())
    // The rotation is applied after scaling. A 90 or 270 degree turn therefore swaps the sides,
    // and the result is resultHeight wide and resultWidth tall.
    return Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.width, newBitmap.height, matrix, true).also { bitmap2 ->
      if (bitmap2 != newBitmap) newBitmap.recycle()
    }
  }


  /**
   * Returns the largest power of two for which halving the source and dividing by it still meets
   * both requested sides. For example, 4000x3000 toward 400x300: 2000/8=250 fails against 400? No,
   * 1500/8=187 fails against 300, so the loop stops at 8.
   */
  fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
    var inSampleSize = 1
    // When the source is no larger than the target on both sides, 1 is returned and no subsampling
    // happens.
    if (height > reqHeight || width > reqWidth) {
      val halfHeight = height / 2
      val halfWidth = width / 2
      while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
        inSampleSize *= 2
      }
    }
    return inSampleSize
  }

  fun isImageMimeType(mimeType: String?): Boolean {
    // A null MIME type counts as not an image.
    return mimeType?.startsWith("image/") ?: false
  }

  fun isImagePath(srcPath: String): Boolean {
    val mimeType = if (srcPath.startsWith("content://")) getMimeTypeFromContentResolver(srcPath)
    else getMimeTypeFromPath(srcPath)
    return isImageMimeType(mimeType)
  }

  //endregion

  // region video
  private val supportedVideoMimeTypes = listOf(
    "video/mp4",
    "video/ext-mp4",
    "video/x-matroska",
    "video/3gpp",
    "video/3gpp2",
    "video/avc",
    "video/hevc",
    "video/mp4v-es",
    "video/x-vnd.on2.vp8",
    "video/x-vnd.on2.vp9",
  )

  /**
   * thumbnail
   */
  private val lock = Any()
  /**
   * sizeOf returns 1, so the limit of 30 counts entries, not bytes.
   */
  private val thumbnailCache = object : LruCache<String, ByteArray>(30) {
    override fun sizeOf(key: String, value: ByteArray) = 1
  }

  /**
   * Image sources are cached by path, filetype, size and quality. Video sources are decoded again
   * on every call.
   */
  fun createThumbnail(
    context: Context,
    mediaPath: String,
    filetype: Int,
    height: Int,
    width: Int,
    timeMS: Int,
    quality: Int,
  ): ByteArray? {
    if (isImagePath(mediaPath)) {
      val key = "$mediaPath:$filetype:$height:$width:$quality"
      // The lock is held only for the lookup and the store, never during decoding. Two parallel
      // misses on one key may both decode, and the later put replaces the earlier entry.
      synchronized(lock) {
        val cachedValue = thumbnailCache.get(key)
        if (cachedValue != null) {
          // The cached array itself is returned, so every hit for a key shares one array instance.
          return cachedValue
        }
      }
      val bitmap = decodeImage(context, mediaPath, height, width) ?: return null
      val byteArrayOutputStream = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
      bitmap.recycle()
      return byteArrayOutputStream.toByteArray().also { result ->
        synchronized(lock) {
          thumbnailCache.put(key, result)
        }
      }
    }

    // Any path not typed as an image is handed to the frame retriever, including unknown or
    // untyped paths.
    val bitmap = extractVideoFrame(context, mediaPath, height, width, timeMS)
      ?: return null

    // Convert to byte array
    val byteArrayOutputStream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
    bitmap.recycle()
    return byteArrayOutputStream.toByteArray()
  }

  /**
   * Returns a frame near timeMS, scaled by the rules below, or null on any argument or runtime
   * error. The retriever is released in every case, including the early return.
   */
  fun extractVideoFrame(
    context: Context,
    video: String,
    height: Int,
    width: Int,
    timeMS: Int,
  ): Bitmap? {
    var bitmap: Bitmap? = null
    val retriever = MediaMetadataRetriever()
    try {
      if (video.startsWith("assets://")) {
        val filePath = video.replace("assets://", "")
        val afd = context.assets.openFd(filePath)
        afd.use { retriever.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
      } else if (video.startsWith("/")) {
        retriever.setDataSource(video)
      } else if (video.startsWith("file://")) {
        val filePath = video.substring(7)
        retriever.setDataSource(filePath)
      } else if (video.startsWith("content://")) {
        retriever.setDataSource(context, Uri.parse(video))
      } else {
        retriever.setDataSource(video, HashMap())
      }
      var bitmap1: Bitmap? = null
      // When both sides are 0, the frame keeps its native size. timeMS is converted to
      // microseconds, the unit the retriever expects.
      if (height == 0 && width == 0) {
        bitmap1 = retriever.getFrameAtTime(timeMS * 1000L)
      } else if (height != 0 && width != 0) {
        bitmap1 = retriever.getScaledFrameAtTime(timeMS * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)
      } else {
        // When exactly one side is 0, it is derived from the frame aspect. For example, a
        // 1920x1080 frame with height 360 becomes 360 / 1080 * 1920 = 640 wide.
        val tempBitmap = retriever.getFrameAtTime(timeMS * 1000L) ?: return null
        val bitmapWidth = tempBitmap.width
        val bitmapHeight = tempBitmap.height
        var scaleWidth = 0
        var scaleHeight = 0
        if (width == 0) {
          scaleWidth = Math.round(height.toFloat() / bitmapHeight * bitmapWidth)
          scaleHeight = height
        } else {
          scaleWidth = width
          scaleHeight = Math.round(width.toFloat() / bitmapWidth * bitmapHeight)
        }
        bitmap1 = Bitmap.createScaledBitmap(tempBitmap, scaleWidth, scaleHeight, true)
      }
      bitmap = bitmap1
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
    } catch (e: RuntimeException) {
      e.printStackTrace()
    } finally {
      try {
        retriever.release()
      } catch (e: RuntimeException) {
        e.printStackTrace()
      }
    }
    return bitmap
  }

  /**
   * Decodes one JPEG per distinct non-negative timestamp in a single pass through the first video
   * track. It returns null on any exception, and an empty list when there is nothing to decode or
   * no usable video track.
   */
  fun extractVideoFrames(
    context: Context,
    video: String,
    height: Int,
    width: Int,
    timeMsList: List<Long>,
    quality: Int,
  ): List<ByteArray>? {
    // Negative times are dropped and duplicates removed. If nothing remains, no extractor work is
    // done.
    val requestedMillis = timeMsList
      .filter { it >= 0 }
      .distinct()
    if (requestedMillis.isEmpty()) return emptyList()

    val extractor = MediaExtractor()
    val results = linkedMapOf<Long, ByteArray>()
    var decoder: MediaCodec? = null
    try {
      MediaUtils.setExtractorDataSource(context, video, extractor)
      val trackCount = extractor.trackCount
      var videoTrackIndex = -1
      var format: MediaFormat? = null
      for (i in 0 until trackCount) {
        val currentFormat = extractor.getTrackFormat(i)
        val mime = currentFormat.getString(MediaFormat.KEY_MIME)
        if (mime?.startsWith("video/") == true) {
          videoTrackIndex = i
          format = currentFormat
          break
        }
      }
      val mediaFormat = format
      if (mediaFormat == null) {
        Logger.warn("MediaUtils", "No video track found for codec thumbnail request")
        return emptyList()
      }
      val mime = mediaFormat.getString(MediaFormat.KEY_MIME) ?: return emptyList()
      val inputWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
      val inputHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)
      if (inputWidth <= 0 || inputHeight <= 0) return emptyList()
      val durationUs = if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
        mediaFormat.getLong(MediaFormat.KEY_DURATION)
      } else {
        0L
      }
      // Targets past a known duration are clamped to it. For example, requests of [5000, -1, 2000,
      // 5000] ms on a 3 s track become targetMillis [3000, 2000] and sorted microsecond targets
      // [2000000, 3000000]. An unknown duration leaves targets unclamped.
      val maxTimeUs = if (durationUs > 0) durationUs else Long.MAX_VALUE
      val targetMillis = requestedMillis
        .map { timeMs -> ((timeMs * 1_000L).coerceAtMost(maxTimeUs)) / 1_000L }
        .distinct()
      val targetTimesUs = targetMillis.sorted().map { it * 1_000L }
      // A flexible YUV color format with no output surface lets getOutputImage return readable
      // frames for imageToJpeg.
      mediaFormat.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
      )
      decoder = MediaCodec.createDecoderByType(mime)
      decoder.configure(mediaFormat, null, null, 0)
      extractor.selectTrack(videoTrackIndex)
      // Decoding starts at the sync frame at or before the earliest target, since frames before it
      // need that key frame. Later targets are reached by decoding forward without seeking again.
      extractor.seekTo(targetTimesUs.first(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      decoder.start()

      val bufferInfo = MediaCodec.BufferInfo()
      var nextTargetIndex = 0
      var inputFinished = false
      var outputFinished = false
      var blankJpeg: ByteArray? = null
      var noOutputStartedAt: Long? = null
      // Each turn feeds at most one sample and drains at most one output, each waiting up to 10
      // ms. The loop ends at end of stream, on a drain timeout, or once every target is filled.
      while (!outputFinished && nextTargetIndex < targetTimesUs.size) {
        if (!inputFinished) {
          val inputIndex = decoder.dequeueInputBuffer(10_000)
          if (inputIndex >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputIndex) ?: break
            val sampleSize = extractor.readSampleData(inputBuffer, 0)
            if (sampleSize < 0) {
              decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputFinished = true
            } else {
              decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10_000)
        when {
          outputIndex >= 0 -> {
            noOutputStartedAt = null
            val presentationTimeUs = bufferInfo.presentationTimeUs
            val targetTimeUs = targetTimesUs[nextTargetIndex]
            // Each output frame fills at most one target: the first one it reaches. For targets at
            // 1000 ms and 1010 ms with frames at about 1001 ms and 1034 ms, the first frame goes
            // to 1000 ms and the next to 1010 ms.
            val shouldExportTarget = presentationTimeUs >= targetTimeUs
              && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
            // After input runs out, every remaining real frame is converted, so blankJpeg ends up
            // holding the last frame converted. It fills targets no frame reached, such as one
            // clamped to the exact duration.
            val shouldFillLastFrame = inputFinished
              && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
            if ((shouldExportTarget || shouldFillLastFrame) && bufferInfo.size > 0) {
              val image = decoder.getOutputImage(outputIndex)
              if (image == null) {
                Logger.warn("MediaUtils", "No decoded image for outputIndex=$outputIndex")
              } else {
                image.use {
                  val jpeg = MediaUtils.imageToJpeg(it, height, width, quality)
                  if (jpeg != null) {
                    if (shouldFillLastFrame) {
                      blankJpeg = jpeg
                    }
                    if (shouldExportTarget) {
                      results[targetTimeUs] = jpeg
                      nextTargetIndex++
                    }
                  } else {
                    Logger.warn(
                      "MediaUtils",
                      "Unable to convert decoded image: format=${it.format}, width=${it.width}, height=${it.height}, planes=${it.planes.size}",
                    )
                  }
                }
              }
            }
            // Every dequeued output buffer is released, whether it was exported or not, so the
            // codec can keep producing frames. Format and buffer change codes fall through the
            // when without action.
            decoder.releaseOutputBuffer(outputIndex, false)
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputFinished = true
            }
          }
          // The two-second timer starts at the first empty poll after input has ended, and any
          // output resets it. This stops a decoder that holds back its end-of-stream flag.
          outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER && inputFinished -> {
            val started = noOutputStartedAt ?: System.nanoTime().also { noOutputStartedAt = it }
            if (System.nanoTime() - started >= 2_000_000_000L) {
              Logger.warn("MediaUtils", "Decoder drain timed out at targetUs=${targetTimesUs[nextTargetIndex]}")
              outputFinished = true
            }
          }
        }
      }
      blankJpeg?.let { jpeg ->
        for (i in nextTargetIndex until targetTimesUs.size) {
          results[targetTimesUs[i]] = jpeg
        }
      }

      // Results follow the caller's order after clamping and de-duplication, not the sorted order,
      // so the example gives frames for [3000, 2000]. Targets with no frame are dropped, so the
      // list can be shorter than the request.
      return targetMillis.mapNotNull { timeMS ->
        results[timeMS * 1_000L]
      }
    } catch (e: Exception) {
      Logger.warn(
        "MediaUtils",
        "createVideoThumbnailsByCodec failed: $video, exception=${e.javaClass.name}, message=${e.message}, cause=${e.cause}",
      )
      return null
    } finally {
      // Stop and release errors are swallowed so they cannot hide the result or the logged
      // exception.
      decoder?.let {
        try {
          it.stop()
        } catch (_: Exception) {
        }
        try {
          it.release()
        } catch (_: Exception) {
        }
      }
      extractor.release()
    }
  }

  /**
   * Converts one YUV_420_888 frame, restricted to its crop rectangle, into a JPEG at the requested
   * size by nearest-pixel sampling through an NV21 buffer. It returns null for other formats,
   * fewer than three planes, an empty crop, or a failed compress.
   */
  private fun imageToJpeg(
    image: Image,
    targetHeight: Int,
    targetWidth: Int,
    quality: Int,
  ): ByteArray? {
    if (image.format != ImageFormat.YUV_420_888) return null

    val cropRect = image.cropRect
    val sourceWidth = cropRect.width()
    val sourceHeight = cropRect.height()
    if (image.planes.size < 3 || sourceWidth <= 0 || sourceHeight <= 0) return null

    // With one target side, the other follows the crop aspect; with both sides, both are used as
    // they are. For example, a 1920x1080 crop with height 301 gives a width of 301 * 1920 / 1080 =
    // 535.1, rounded to 535.
    val width = when {
      targetWidth > 0 -> targetWidth
      targetHeight > 0 -> (targetHeight.toFloat() * sourceWidth / sourceHeight).roundToInt()
      else -> sourceWidth
    }
    val height = when {
      targetHeight > 0 -> targetHeight
      targetWidth > 0 -> (targetWidth.toFloat() * sourceHeight / sourceWidth).roundToInt()
      else -> sourceHeight
    }

    // NV21 stores chroma once per 2x2 block, so both sides are rounded down to even with a minimum
    // of 2. In the example, 535x301 becomes 534x300.
    val outWidth = (width / 2 * 2).coerceAtLeast(2)
    val outHeight = (height / 2 * 2).coerceAtLeast(2)

    val yPlane = image.planes[0]
    val uPlane = image.planes[1]
    val vPlane = image.planes[2]
    // Reading by absolute index from duplicates leaves the codec's buffer positions untouched. Row
    // and pixel strides are applied by hand because planes may be padded or interleaved.
    val yBuffer = yPlane.buffer.duplicate()
    val uBuffer = uPlane.buffer.duplicate()
    val vBuffer = vPlane.buffer.duplicate()
    val nv21 = ByteArray(outWidth * outHeight * 3 / 2)
    var outputOffset = 0

    for (y in 0 until outHeight) {
      val srcY = cropRect.top + y * sourceHeight / outHeight
      for (x in 0 until outWidth) {
        val srcX = cropRect.left + x * sourceWidth / outWidth
        val yIndex = srcY * yPlane.rowStride + srcX * yPlane.pixelStride
        nv21[outputOffset++] = yBuffer.get(yIndex)
      }
    }

    // Chroma planes are half resolution, so the crop offset is halved. The source chroma size
    // rounds up to cover an odd last row or column.
    val chromaWidth = outWidth / 2
    val chromaHeight = outHeight / 2
    val sourceChromaWidth = (sourceWidth + 1) / 2
    val sourceChromaHeight = (sourceHeight + 1) / 2
    for (y in 0 until chromaHeight) {
      val srcY = cropRect.top / 2 + y * sourceChromaHeight / chromaHeight
      for (x in 0 until chromaWidth) {
        val srcX = cropRect.left / 2 + x * sourceChromaWidth / chromaWidth
        val uIndex = srcY * uPlane.rowStride + srcX * uPlane.pixelStride
        val vIndex = srcY * vPlane.rowStride + srcX * vPlane.pixelStride
        // NV21 expects V before U in each interleaved pair.
        nv21[outputOffset++] = vBuffer.get(vIndex)
        nv21[outputOffset++] = uBuffer.get(uIndex)
      }
    }

    val stream = ByteArrayOutputStream()
    val yuvImage = YuvImage(nv21, ImageFormat.NV21, outWidth, outHeight, null)
    val success = yuvImage.compressToJpeg(
      Rect(0, 0, outWidth, outHeight),
      quality.coerceIn(0, 100),
      stream,
    )
    return if (success) stream.toByteArray() else null
  }

  /**
   * Compares the MIME type of the first video track against the fixed list. Having no format, or
   * no MIME type, counts as unsupported.
   */
  fun isVideoSupported(context: Context, couldRequestPackage: String?, path: String): Boolean {
    val format = getVideoFormat(context, couldRequestPackage, path)
    val mime = format?.getString(MediaFormat.KEY_MIME)
    return supportedVideoMimeTypes.contains(mime)
  }

  /**
   * Returns the first track whose MIME type starts with video/, or null when none is found or any
   * error occurs. Primary sources are opened through AppContextHolder; the context argument is
   * used only for the fallback.
   */
  fun getVideoFormat(context: Context?, couldRequestPackage: String?, path: String): MediaFormat? {
    Logger.debug("MediaUtils", "getVideoFormat: $path")
    var afd: AssetFileDescriptor? = null
    var mediaExtractor: MediaExtractor? = null
    var format: MediaFormat? = null
    try {
      mediaExtractor = MediaExtractor()
      try {
        if (path.startsWith("assets://")) {
          val filePath = path.replace("assets://", "")
          val assetFd = AppContextHolder.getContext().assets.openFd(filePath)
          assetFd.use { mediaExtractor.setDataSource(it) }
        } else if (path.startsWith("/")) {
          mediaExtractor.setDataSource(path)
        } else {
          mediaExtractor.setDataSource(AppContextHolder.getContext(), Uri.parse(path), null)
        }
      } catch (e: IOException) {
        Logger.warn("MediaUtils", "isVideoSupported: $e")
        // try to wrap
        if (couldRequestPackage != null) {
          try {
            val mediaUri = MediaUriBuilder.buildMediaUri(1L, couldRequestPackage.toLong())
            afd = context?.contentResolver?.openAssetFileDescriptor(mediaUri, "r")
            if (afd != null) {
              mediaExtractor.setDataSource(afd)
            }
          } catch (e: FileNotFoundException) {
            Logger.info("MediaUtils", "Fallback Q fail, $e")
          }
        }
      }
      val numTracks = mediaExtractor.trackCount
      for (i in 0 until numTracks) {
        format = mediaExtractor.getTrackFormat(i)
        val trackMime = format.getString(MediaFormat.KEY_MIME)
        // A track with no MIME type makes the !! throw, which the Throwable catch turns into a
        // null result.
        if (trackMime?.startsWith("video/")!!) {
          return format
        }
      }
    } catch (e: Throwable) {
      Logger.error("MediaUtils", "isVideoSupported: ", e)
    } finally {
      mediaExtractor?.release()
      closeQuietly(afd)
    }
    return null
  }

  /**
   * Collects metadata into a map for the caller. Text fields default to an empty string, numeric
   * fields are Doubles or null, and isfileexist is true only if every step up to the frame-rate
   * lookup finished without throwing.
   */
  fun getVideoInfo(currentContext: Context?, videoUri: String?, shouldGetFrameRate: Boolean?, binding: FlutterPlugin.FlutterPluginBinding? = null): Map<String, Any?> {
    var fileExists = false
    var author: String? = null
    var dateString: String? = null
    var mimeType: String? = null
    var duration: String? = null
    var width: String? = null
    var height: String? = null
    var location: String? = null
    var frameRate: String? = null
    var orientation: String? = null
    var hasAudio: Boolean? = null

    val retriever = MediaMetadataRetriever()
    try {
      if (videoUri?.startsWith("assets://") == true) {
        val filePath = videoUri.replace("assets://", "")
        val afd = currentContext?.assets?.openFd(filePath)
        if (afd != null) {
          afd.use { retriever.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        }
      } else if (videoUri?.startsWith("/") == true) {
        retriever.setDataSource(videoUri)
      } else if (videoUri?.startsWith("asset/") == true) {
        if (currentContext != null && binding != null) {
          val resolvedKey = binding.flutterAssets.getAssetFilePathBySubpath(videoUri)
          retriever.setDataSource(AssetFileResolver.resolveAssetPath(currentContext, resolvedKey!!))
        }
      } else {
        retriever.setDataSource(currentContext, Uri.parse(videoUri))
      }

      author = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_AUTHOR, retriever)
      dateString = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_DATE, retriever)
      // Converts the retriever's compact timestamp to a readable yyyy-MM-dd HH:mm:ss form in the
      // default locale. If parsing fails, or the value is null, the raw string is kept.
      try {
        val sourceDate = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.getDefault())
          .parse(dateString)
        dateString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
          .format(sourceDate)
      } catch (e: Exception) {
        e.printStackTrace()
      }
      mimeType = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, retriever)
      location = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_LOCATION, retriever)
      duration = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_DURATION, retriever)
      width = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, retriever)
      height = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, retriever)
      // This is true only for a value of yes in any letter case, and null when the key is absent.
      hasAudio = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, retriever)?.equals("yes", ignoreCase = true)
      orientation = getMetadataValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, retriever)

      try {
        // Frame-rate errors are caught here, so they never clear isfileexist or the fields already
        // read.
        if (shouldGetFrameRate == true) {
          val context = currentContext ?: AppContextHolder.getContext()
          frameRate = getVideoFrameRate(context, videoUri!!)?.toString()
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
      fileExists = true
    } catch (_: Exception) {
      // the source could not be read; the values read so far are still reported
    } finally {
      retriever.release()
    }

    // Duration arrives in milliseconds and is reported in seconds, so 12500 becomes 12.5. Values
    // that are not numeric become null.
    return mapOf(
      "path" to (videoUri ?: ""),
      "mimetype" to (mimeType ?: ""),
      "author" to (author ?: ""),
      "date" to (dateString ?: ""),
      "width" to width?.toDoubleOrNull(),
      "height" to height?.toDoubleOrNull(),
      "location" to (location ?: ""),
      "frameRate" to frameRate?.toDoubleOrNull(),
      "duration" to duration?.toDoubleOrNull()?.div(1000),
      "orientation" to (orientation ?: ""),
      "isfileexist" to fileExists,
      "hasAudio" to hasAudio,
    )
  }

  //endregion

  fun getMediaUriFromId(id: String): Uri? {
    // Probes the video, image and audio collections in that order and returns the first URI that
    // opens for reading. A non-numeric id gives null.
    val mediaId = id.toLongOrNull() ?: return null
    val candidates = arrayOf(
      ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId),
      ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId),
      ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId),
    )

    val finalUri = candidates.firstOrNull { uri ->
      canOpenUri(uri)
    }
    return finalUri
  }

  /**
   * Looks up the id's media type in the Files collection and builds a URI in the matching typed
   * collection. A missing row or any other media type gives null; the return inside use still
   * closes the cursor.
   */
  fun queryMediaUriById(id: String): Uri? {
    val mediaId = id.toLongOrNull() ?: return null
    val collection = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.MEDIA_TYPE,
      MediaStore.Files.FileColumns.MIME_TYPE,
    )
    val selection = "${MediaStore.Files.FileColumns._ID}=?"
    val args = arrayOf(mediaId.toString())

    return AppContextHolder.getContext().contentResolver.query(collection, projection, selection, args, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE))

        val baseUri = when (mediaType) {
          MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
          MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
          else -> return null
        }

        ContentUris.withAppendedId(baseUri, mediaId)
      } else {
        null
      }
    }
  }

  /**
   * The typed lookup is preferred only when its URI actually opens. Otherwise the id is probed
   * against each collection in turn.
   */
  fun resolveMediaUri(idOrUri: String?): Uri? {
    if (idOrUri == null) return null
    val fromId = queryMediaUriById(idOrUri)
    if (fromId != null && canOpenUri(fromId)) {
      return fromId
    }
    return getMediaUriFromId(idOrUri)
  }

  /**
   * Opens a read descriptor and closes it right away. Any exception, including a missing row or a
   * denied permission, counts as not openable.
   */
  fun canOpenUri(uri: Uri): Boolean {
    return try {
      val afd = AppContextHolder.getContext().contentResolver.openAssetFileDescriptor(uri, "r")
      if (afd != null) {
        afd.close()
        true
      } else {
        false
      }
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Paths outside flutter_assets/ are returned unchanged. An existing cached copy is reused
   * without copying again.
   */
  fun copyFlutterAssetToCache(context: Context, flutterAssetFilePath: String): String {
    if (!flutterAssetFilePath.startsWith("flutter_assets/")) {
      return flutterAssetFilePath
    }
    val inputStream = context.assets.openFd(flutterAssetFilePath).createInputStream()
    val file = File(context.cacheDir, flutterAssetFilePath)
    if (file.exists()) {
      inputStream.close()
      return file.absolutePath
    }
    file.parentFile?.mkdirs()
    // The copy is written to a .tmp file and then renamed, so an interrupted copy never sits at
    // the final path that the existence check trusts.
    val tmpFile = File(file.path + ".tmp")
    inputStream.use {
      FileOutputStream(tmpFile).use { outputStream ->
        inputStream!!.copyTo(outputStream)
      }
    }
    tmpFile.renameTo(file)
    return file.absolutePath
  }

  /**
   * Uses the same prefix rules as extractVideoFrame, but strings that match none of them are
   * parsed as a Uri. Errors are left to the caller.
   */
  fun setExtractorDataSource(context: Context, path: String, extractor: MediaExtractor) {
    if (path.startsWith("assets://")) {
      val filePath = path.removePrefix("assets://")
      context.assets.openFd(filePath).use { afd ->
        extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
      }
    } else if (path.startsWith("/")) {
      extractor.setDataSource(path)
    } else if (path.startsWith("file://")) {
      extractor.setDataSource(path.substring(7))
    } else {
      extractor.setDataSource(context, Uri.parse(path), null)
    }
  }

  /**
   * Returns null both for a null format and for a format with no transfer key, so callers cannot
   * tell the two apart.
   */
  fun getColorTransfer(format: MediaFormat?): Int? {
    if (format == null) return null
    return if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
      format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
    } else {
      null
    }
  }

  /**
   * KEY_HDR_STATIC_INFO and the color keys require API 24. Non-empty static HDR metadata is
   * enough; otherwise the format needs BT.2020 primaries together with a PQ (ST2084) or HLG
   * transfer.
   */
  @RequiresApi(Build.VERSION_CODES.N)
  fun isHdrFormat(format: MediaFormat?): Boolean {
    if (format == null) return false
    if (format.containsKey(MediaFormat.KEY_HDR_STATIC_INFO)) {
      val buf: ByteBuffer? = format.getByteBuffer(MediaFormat.KEY_HDR_STATIC_INFO)
      if (buf != null && buf.remaining() > 0) return true
    }
    if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD) && format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
      val std = format.getInteger(MediaFormat.KEY_COLOR_STANDARD)
      val transfer = format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
      if (std == MediaFormat.COLOR_STANDARD_BT2020 &&
        (transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG)
      ) return true
    }
    return false
  }

  fun getFilePath(mediaPath: String): String? {
    if (TextUtils.isEmpty(mediaPath)) return null
    val file = File(mediaPath)
    return if (mediaPath.startsWith("assets://")) mediaPath else file.path
  }

  fun getMimeTypeFromPath(path: String): String? {
    var extension: String? = MimeTypeMap.getFileExtensionFromUrl(path)
    // for assets file
    if (TextUtils.isEmpty(extension) && path.startsWith("assets://")) {
      extension = MimeTypeMap.getFileExtensionFromUrl(path.replace("assets://", ""))
    }
    if (TextUtils.isEmpty(extension)) {
      // If getFileExtensionFromUrl rejects the name, for example because it has a space,
      // everything after the last dot is used. "a b.JPG" gives "JPG", which is lowercased before
      // the lookup.
      val end = path.lastIndexOf('.')
      // This requires a dot that is not the last character, so "clip." yields no extension and a
      // null MIME type.
      if (end in 0..<(path.length - 1)) {
        extension = path.substring(end + 1)
      }
    }
    val mimeType = if (!TextUtils.isEmpty(extension)) {
      MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension!!.lowercase(Locale.ROOT))
    } else null
    return mimeType
  }

  /**
   * Any runtime error from the resolver, such as a malformed or unknown URI, gives null.
   */
  fun getMimeTypeFromContentResolver(srcPath: String): String? {
    var mimeType: String? = null
    try {
      mimeType = AppContextHolder.getContext().contentResolver.getType(Uri.parse(srcPath))
    } catch (e: RuntimeException) {
      e.printStackTrace()
    }
    return mimeType
  }

  /**
   * Swallows any retriever error so that one bad key yields null instead of aborting the whole
   * metadata read.
   */
  private fun getMetadataValue(key: Int, metadataRetriever: MediaMetadataRetriever) = try {
    metadataRetriever.extractMetadata(key)
  } catch (e: Exception) {
    null
  }

  /**
   * Estimates the frame rate from sample timestamps of the first video track, falling back to the
   * rate the container declares, which may be null. Data-source errors propagate to the caller,
   * but the extractor is released either way.
   */
  fun getVideoFrameRate(context: Context, mediaPath: String): Double? {
    val extractor = MediaExtractor()
    try {
      if (mediaPath.startsWith("assets://")) {
        val filePath = mediaPath.replace("assets://", "")
        val afd = context.assets?.openFd(filePath)
        if (afd != null) {
          afd.use { extractor.setDataSource(it) }
        }
      } else if (mediaPath.startsWith("/")) {
        extractor.setDataSource(mediaPath)
      } else {
        extractor.setDataSource(context, Uri.parse(mediaPath), null)
      }
      val numTracks = extractor.trackCount
      var videoTrackIndex = -1
      var declaredFrameRate: Double? = null

      for (i in 0 until numTracks) {
        val format = extractor.getTrackFormat(i)
        val mime = format.getString(MediaFormat.KEY_MIME)

        if (mime?.startsWith("video/") == true) {
          videoTrackIndex = i
          if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            declaredFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
          }
          break
        }
      }
      if (videoTrackIndex < 0) {
        return null
      }
      extractor.selectTrack(videoTrackIndex)

      // Samples may be stored in decode order, so gaps between up to 120 sorted sample
      // timestamps are collected. Gaps of zero, from duplicate timestamps, are skipped.
      val frameTimes = ArrayList<Long>()
      var lastTime = -1L
      val maxSamplesToRead = 120
      val sampleTimes = ArrayList<Long>()

      // The condition size <= 120 admits a 121st sample before the loop stops. Only the selected
      // track's samples are read.
      while (sampleTimes.size <= maxSamplesToRead) {
        val currentTime = extractor.sampleTime
        if (currentTime < 0) {
          break
        }
        sampleTimes.add(currentTime)
        val hasNext = extractor.advance()
        if (!hasNext) {
          break
        }
      }
      sampleTimes.sort()
      for (currentTime in sampleTimes) {
        if (lastTime >= 0) {
          val delta = currentTime - lastTime
          if (delta > 0) {
            frameTimes.add(delta)
          }
        }
        lastTime = currentTime
      }

      // At least six positive gaps are needed. The rate is one second in microseconds divided by
      // the mean gap: gaps of 33333 us give about 30.0.
      if (frameTimes.size >= 6) {
        val median = frameTimes.average()
        if (median > 0.0) {
          val calculatedFrameRate = 1_000_000.0 / median
          return calculatedFrameRate
        }
      }
      return declaredFrameRate
    } finally {
      extractor.release()
    }
  }
}
