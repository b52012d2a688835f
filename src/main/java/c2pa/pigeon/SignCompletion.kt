/*
 * Pairs an operation id with an optional ReadResult for a finished sign call, carried as a
 * two-element list.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class SignCompletion (
  val operationId: String,
  val result: ReadResult? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SignCompletion {
      val operationId = pigeonVar_list[0] as String
      // A null at index 1 leaves result null, but the slot must exist; toList always emits two
      // elements, with null where no result is present.
      val result = pigeonVar_list[1] as ReadResult?
      return SignCompletion(operationId, result)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      operationId,
      result,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SignCompletion) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paSignCompletion(operationId=$operationId, result=$result)"
}
