package app.clip

/** A clip's named transform animation and its length in seconds. */
data class TransformAnimation(
  val type: String?,
  val duration: Double?
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TransformAnimation =
      TransformAnimation(pigeonVar_list[0] as String?, pigeonVar_list[1] as Double?)
  }
  fun toList(): List<Any?> = listOf(type, duration)
}
