/*
 * Describes a failed native operation, tied to it by operationId and carrying a code, a message
 * and an optional native code and details. It crosses the channel as a five-entry list, written by
 * toList and read back by fromList in the same order.
 */
package c2pa.pigeon

data class NativeC2paFailure (
  val operationId: String,
  val code: String,
  val message: String,
  val nativeCode: String? = null,
  val details: String? = null
)
 {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeC2paFailure {
      val operationId = pigeonVar_list[0] as String
      val code = pigeonVar_list[1] as String
      val message = pigeonVar_list[2] as String
      // Positions 3 and 4 may hold null, which matches the defaulted nullable fields. Index 4 must
      // still exist, because the list is read by position.
      val nativeCode = pigeonVar_list[3] as String?
      val details = pigeonVar_list[4] as String?
      return NativeC2paFailure(operationId, code, message, nativeCode, details)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      operationId,
      code,
      message,
      nativeCode,
      details,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is NativeC2paFailure) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.ErrorFactory.equalLists(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
