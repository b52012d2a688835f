package app.c2pa

/** Media formats the C2PA engine reads and signs, and the file extensions that name them. */
object SupportedMediaTypes {
  val mimeTypesByExtension: Map<String, String> = mapOf(
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "png" to "image/png",
    "webp" to "image/webp",
    "heic" to "image/heic",
    "heif" to "image/heif",
    "avif" to "image/avif",
    "mp4" to "video/mp4",
    "mov" to "video/quicktime",
  )
  val readMimeTypes: List<String> = mimeTypesByExtension.values.distinct()
  val writeMimeTypes: List<String> = readMimeTypes
}
