/*
 * Carries the operation id that the start methods return to Dart. toList packs it as a one-element
 * list, and fromList reads it back from index 0.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class OperationHandle (
  val operationId: String
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): OperationHandle {
      val operationId = pigeonVar_list[0] as String
      return OperationHandle(operationId)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      operationId,
    )
  }
  /**
   * Equality compares the toList contents through PigeonUtils.deepEquals, so two handles with the
   * same id are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is OperationHandle) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paOperationHandle(operationId=$operationId)"
}
