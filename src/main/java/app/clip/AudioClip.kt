/*
 * Holds one audio clip's source, timing and optional music, reverse, denoise and enhance settings,
 * and converts it to and from a flat 14-entry list. fromList reads each entry by a fixed index,
 * and toList writes the entries back in that same order, so the two must change together. equals
 * and hashCode both work on the toList output and replace the versions the data class would
 * generate.
 */
package app.clip

data class AudioClip(
  val source: String,
  val sourceType: String,
  val start: Double,
  val duration: Double,
  val musicInfo: MusicInfo?,
  val reversed: Boolean?,
  val originalSourceType: String?,
  val originalSource: String?,
  val denoiseEnabled: Boolean?,
  val denoiseOriginalSource: String?,
  val denoiseDenoisedSource: String?,
  val denoiseStrength: Long?,
  val denoiseCompensation: Long?,
  val enhanceEnhancedSource: String?
) {
  companion object {
    /**
     * Indices 0 to 3 must be non-null and of the exact boxed types. A null there, or an Int at
     * index 11 where a Long is expected, makes the cast throw. Index 4 must already be a MusicInfo
     * object, not a nested list, and entries past index 13 are ignored.
     */
    fun fromList(pigeonVar_list: List<Any?>): AudioClip {
      val source = pigeonVar_list[0] as String
      val sourceType = pigeonVar_list[1] as String
      val start = pigeonVar_list[2] as Double
      val duration = pigeonVar_list[3] as Double
      val musicInfo = pigeonVar_list[4] as MusicInfo?
      val reversed = pigeonVar_list[5] as Boolean?
      val originalSourceType = pigeonVar_list[6] as String?
      val originalSource = pigeonVar_list[7] as String?
      val denoiseEnabled = pigeonVar_list[8] as Boolean?
      val denoiseOriginalSource = pigeonVar_list[9] as String?
      val denoiseDenoisedSource = pigeonVar_list[10] as String?
      val denoiseStrength = pigeonVar_list[11] as Long?
      val denoiseCompensation = pigeonVar_list[12] as Long?
      val enhanceEnhancedSource = pigeonVar_list[13] as String?
      return AudioClip(source, sourceType, start, duration, musicInfo, reversed, originalSourceType, originalSource, denoiseEnabled, denoiseOriginalSource, denoiseDenoisedSource, denoiseStrength, denoiseCompensation, enhanceEnhancedSource)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      source,
      sourceType,
      start,
      duration,
      musicInfo,
      reversed,
      originalSourceType,
      originalSource,
      denoiseEnabled,
      denoiseOriginalSource,
      denoiseDenoisedSource,
      denoiseStrength,
      denoiseCompensation,
      enhanceEnhancedSource,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is AudioClip) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
