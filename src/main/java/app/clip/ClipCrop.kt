/*
 * Holds a clip's crop transform as seven values and converts it to and from a positional list in
 * that same order.
 */
package app.clip

data class ClipCrop(
  val tx: Double,
  val ty: Double,
  val sx: Double,
  val sy: Double,
  val rotation: Long,
  val rotateDegree: Long,
  val flip: Boolean
) {
  companion object {
    /**
     * For example, listOf(0.0, 0.0, 1.0, 1.0, 0L, 90L, false) gives sx = 1.0 and rotateDegree =
     * 90. No entry is nullable, so a null, or an Int 90 in place of 90L, throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): ClipCrop {
      val tx = pigeonVar_list[0] as Double
      val ty = pigeonVar_list[1] as Double
      val sx = pigeonVar_list[2] as Double
      val sy = pigeonVar_list[3] as Double
      val rotation = pigeonVar_list[4] as Long
      val rotateDegree = pigeonVar_list[5] as Long
      val flip = pigeonVar_list[6] as Boolean
      return ClipCrop(tx, ty, sx, sy, rotation, rotateDegree, flip)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      tx,
      ty,
      sx,
      sy,
      rotation,
      rotateDegree,
      flip,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is ClipCrop) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
