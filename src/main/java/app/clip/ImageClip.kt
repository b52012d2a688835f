/*
 * Holds an image clip's source, its ClipCrop and an optional mask source, and converts them to and
 * from a four-entry positional list.
 */
package app.clip

data class ImageClip(
  val sourceType: String,
  val source: String,
  val crop: ClipCrop,
  val maskSource: String?
) {
  companion object {
    /**
     * Index 2 is required and must already be a ClipCrop object. Only maskSource, at index 3, may
     * be null.
     */
    fun fromList(pigeonVar_list: List<Any?>): ImageClip {
      val sourceType = pigeonVar_list[0] as String
      val source = pigeonVar_list[1] as String
      val crop = pigeonVar_list[2] as ClipCrop
      val maskSource = pigeonVar_list[3] as String?
      return ImageClip(sourceType, source, crop, maskSource)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      sourceType,
      source,
      crop,
      maskSource,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is ImageClip) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
