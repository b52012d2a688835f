/*
 * Holds a source path and an optional sidecar path for the read and verify-file calls. They travel
 * as a two-element list with sourcePath at index 0 and sidecarPath at index 1.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class PathReadRequest (
  val sourcePath: String,
  val sidecarPath: String? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PathReadRequest {
      val sourcePath = pigeonVar_list[0] as String
      // A null at index 1 gives sidecarPath null, the same as the constructor default. A list
      // shorter than two elements throws IndexOutOfBoundsException.
      val sidecarPath = pigeonVar_list[1] as String?
      return PathReadRequest(sourcePath, sidecarPath)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      sourcePath,
      sidecarPath,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PathReadRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paPathReadRequest(sourcePath=$sourcePath, sidecarPath=$sidecarPath)"
}
