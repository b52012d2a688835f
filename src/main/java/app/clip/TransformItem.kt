package app.clip

/** A clip's 2D placement: offsets from the centre and scales. */
data class TransformItem(
  val tx: Double?,
  val ty: Double?,
  val sx: Double?,
  val sy: Double?
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TransformItem = TransformItem(
      pigeonVar_list[0] as Double?, pigeonVar_list[1] as Double?, pigeonVar_list[2] as Double?, pigeonVar_list[3] as Double?)
  }
  fun toList(): List<Any?> = listOf(tx, ty, sx, sy)
}
