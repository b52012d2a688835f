/*
 * Asks for original media to be written into destinationDirectory, as a five-slot list in which
 * the source type travels as its own codec-tagged enum and both expectations are optional.
 */
package c2pa.pigeon

/** Request to materialize original media into a destination directory. */
data class NativeOriginalMediaRequest(
  val sourceType: NativeOriginalMediaSourceType,
  val locator: String,
  val destinationDirectory: String,
  val expectedByteLength: Long? = null,
  val expectedSha256: String? = null,
) {
  fun toList(): List<Any?> = listOf(sourceType, locator, destinationDirectory, expectedByteLength, expectedSha256)

  override fun equals(other: Any?): Boolean {
    if (other !is NativeOriginalMediaRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return C2paPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()

  companion object {
    fun fromList(list: List<Any?>): NativeOriginalMediaRequest {
      // Slots 3 and 4 may be null when no length or hash is expected; slot 0 must already be the
      // decoded enum, not its raw number.
      return NativeOriginalMediaRequest(list[0] as NativeOriginalMediaSourceType, list[1] as String, list[2] as String, list[3] as Long?, list[4] as String?)
    }
  }
}
