/*
 * Describes a file written to disk as a four-slot list of path, resourceType, byteLength and
 * sha256, with equality and hashing taken from that list.
 */
package c2pa.pigeon

/** Original media written to disk, with its resource type, size and SHA-256. */
data class NativeMaterializedOriginalMedia(
  val path: String,
  val resourceType: String,
  val byteLength: Long,
  val sha256: String,
) {
  fun toList(): List<Any?> = listOf(path, resourceType, byteLength, sha256)

  override fun equals(other: Any?): Boolean {
    if (other !is NativeMaterializedOriginalMedia) {
      return false
    }
    if (this === other) {
      return true
    }
    return C2paPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()

  companion object {
    fun fromList(list: List<Any?>): NativeMaterializedOriginalMedia {
      // Every slot must be non-null; a null or differently typed entry, such as a non-Long length,
      // throws ClassCastException.
      return NativeMaterializedOriginalMedia(list[0] as String, list[1] as String, list[2] as Long, list[3] as String)
    }
  }
}
