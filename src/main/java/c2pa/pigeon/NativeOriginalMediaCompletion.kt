/*
 * Pairs an operation id with its result as a two-slot list; the nested media stays an object in
 * the list, and the codec tags it separately when writing.
 */
package c2pa.pigeon

/** Completion message pairing an operation id with its materialized original media. */
data class NativeOriginalMediaCompletion(
  val operationId: String,
  val result: NativeMaterializedOriginalMedia,
) {
  fun toList(): List<Any?> = listOf(operationId, result)

  override fun equals(other: Any?): Boolean {
    if (other !is NativeOriginalMediaCompletion) {
      return false
    }
    if (this === other) {
      return true
    }
    return C2paPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()

  companion object {
    fun fromList(list: List<Any?>): NativeOriginalMediaCompletion {
      // Slot 1 must already be a decoded NativeMaterializedOriginalMedia, which the codec produces
      // while reading the list elements.
      return NativeOriginalMediaCompletion(list[0] as String, list[1] as NativeMaterializedOriginalMedia)
    }
  }
}
