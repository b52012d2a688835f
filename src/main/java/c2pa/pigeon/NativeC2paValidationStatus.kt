/*
 * Carries one validation status across the channel as a four-slot list in the order code, url,
 * explanation, success, and bases equality and hashing on that list.
 */
package c2pa.pigeon

/** Validation status with a code and optional url, explanation and success flag. */
data class NativeC2paValidationStatus(
  val code: String,
  val url: String? = null,
  val explanation: String? = null,
  val success: Boolean? = null,
) {
  fun toList(): List<Any?> = listOf(code, url, explanation, success)

  override fun equals(other: Any?): Boolean {
    if (other !is NativeC2paValidationStatus) {
      return false
    }
    if (this === other) {
      return true
    }
    return C2paPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()

  companion object {
    fun fromList(list: List<Any?>): NativeC2paValidationStatus {
      // Only code is required; slots 1 to 3 may be null, and a missing slot or wrong type throws.
      return NativeC2paValidationStatus(list[0] as String, list[1] as String?, list[2] as String?, list[3] as Boolean?)
    }
  }
}
