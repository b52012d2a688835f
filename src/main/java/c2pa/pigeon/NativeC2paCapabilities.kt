/*
 * Carries what the native side supports across the platform channel as a flat list: platform, SDK
 * and spec versions, readable and writable MIME types, signing algorithms and whether native
 * cancellation is available. fromList reads positions 0 to 6 in the same order toList writes them,
 * so the two must change together. Equality and hashing both work on that list.
 */
package c2pa.pigeon

data class NativeC2paCapabilities (
  val platform: String,
  val sdkVersion: String,
  val specVersion: String,
  val readMimeTypes: List<String>,
  val writeMimeTypes: List<String>,
  val signingAlgorithms: List<String>,
  val nativeCancellation: Boolean
)
 {
  companion object {
    /**
     * Reads by position with unchecked casts. A list with fewer than seven entries throws
     * IndexOutOfBoundsException, and a wrong type at any position throws ClassCastException. The
     * List<String> element types are not verified here.
     */
    fun fromList(pigeonVar_list: List<Any?>): NativeC2paCapabilities {
      val platform = pigeonVar_list[0] as String
      val sdkVersion = pigeonVar_list[1] as String
      val specVersion = pigeonVar_list[2] as String
      val readMimeTypes = pigeonVar_list[3] as List<String>
      val writeMimeTypes = pigeonVar_list[4] as List<String>
      val signingAlgorithms = pigeonVar_list[5] as List<String>
      val nativeCancellation = pigeonVar_list[6] as Boolean
      return NativeC2paCapabilities(platform, sdkVersion, specVersion, readMimeTypes, writeMimeTypes, signingAlgorithms, nativeCancellation)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      platform,
      sdkVersion,
      specVersion,
      readMimeTypes,
      writeMimeTypes,
      signingAlgorithms,
      nativeCancellation,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is NativeC2paCapabilities) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.ErrorFactory.equalLists(toList(), other.toList())  }

  /**
   * Hashes the field list, so two values with the same fields in the same order get the same hash.
   */
  override fun hashCode(): Int = toList().hashCode()
}
