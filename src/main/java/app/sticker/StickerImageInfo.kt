/*
 * Reads image sticker fields from an untyped map; each value must be a Double, else a default
 * applies, and render size falls back to image size.
 */
package app.sticker

class StickerImageInfo(val map: Map<*, *>) {
    val stickerPath: String = map["stickerPath"] as? String ?: ""
    val renderWidth: Double = (map["renderWidth"] as? Double) ?: (map["imageWidth"] as? Double) ?: 1.0
    val renderHeight: Double = (map["renderHeight"] as? Double) ?: (map["imageHeight"] as? Double) ?: 1.0
    val scale: Double = (map["scale"] as? Double) ?: 1.0
    val flipValue: Double? = map["flipValue"] as? Double
    val timing: StickerClip = StickerClip(stickerPath, (map["timeStart"] as? Double) ?: 0.0, (map["timeEnd"] as? Double) ?: 0.0)
}
