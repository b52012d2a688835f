package app.clip

/** A clip's opening or ending transition: its effect name and length in seconds. */
data class TransitionItem(
  val type: String?,
  val duration: Double?
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TransitionItem =
      TransitionItem(pigeonVar_list[0] as String?, pigeonVar_list[1] as Double?)
  }
  fun toList(): List<Any?> = listOf(type, duration)
}
