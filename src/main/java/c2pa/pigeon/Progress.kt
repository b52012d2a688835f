/*
 * Reports an operation's progress: its operation id, a phase string, completed and total counts,
 * and an optional message, carried as a five-element list in that order.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class Progress (
  val operationId: String,
  val phase: String,
  val completed: Long,
  val total: Long,
  val message: String? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): Progress {
      val operationId = pigeonVar_list[0] as String
      val phase = pigeonVar_list[1] as String
      // Both counts must arrive as Long objects. A boxed Integer at index 2 or 3 fails the cast
      // even for a small value such as 5.
      val completed = pigeonVar_list[2] as Long
      val total = pigeonVar_list[3] as Long
      val message = pigeonVar_list[4] as String?
      return Progress(operationId, phase, completed, total, message)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      operationId,
      phase,
      completed,
      total,
      message,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is Progress) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paProgress(operationId=$operationId, phase=$phase, completed=$completed, total=$total" +
      ", message=$message)"
}
