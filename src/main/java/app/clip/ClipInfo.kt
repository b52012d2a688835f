/*
 * Describes one timeline clip by its identity, timing, speed and volume, plus optional audio,
 * media, transition, transform, grouping and opacity settings, and converts it to and from a
 * 20-entry positional list. Nested clip and transform values sit as objects at fixed indices.
 * fromList therefore expects them already decoded, and toList emits them without flattening.
 * equals and hashCode both derive from toList.
 */
package app.clip

/**
 * The defaults let callers omit any nullable field. fromList, however, passes all twenty arguments
 * by position, so its argument order must match this declaration.
 */
data class ClipInfo (
  val uuid: String,
  val start: Double,
  val duration: Double,
  val speed: Double,
  val volume: Double,
  val mute: Boolean? = null,
  val enhanceStrength: Double? = null,
  val audioFadeIn: Double? = null,
  val audioFadeOut: Double? = null,
  val videoClip: VideoClip? = null,
  val imageClip: ImageClip? = null,
  val audioClip: AudioClip? = null,
  val transitionOpen: TransitionItem? = null,
  val transitionEnd: TransitionItem? = null,
  val transform2d: TransformItem? = null,
  val animate: TransformAnimation? = null,
  val groupId: String? = null,
  val opacity: Double? = null,
  val systemAudioGain: Double? = null,
  val hasAiGeneratedContent: Boolean? = null

) {
  companion object {
    /**
     * Only indices 0 to 4 are required, and a null in any of them makes the cast throw. The list
     * needs at least 20 entries, because index 19 is read unconditionally.
     */
    fun fromList(pigeonVar_list: List<Any?>): ClipInfo {
      val uuid = pigeonVar_list[0] as String
      val start = pigeonVar_list[1] as Double
      val duration = pigeonVar_list[2] as Double
      val speed = pigeonVar_list[3] as Double
      val volume = pigeonVar_list[4] as Double
      val mute = pigeonVar_list[5] as Boolean?
      val enhanceStrength = pigeonVar_list[6] as Double?
      val audioFadeIn = pigeonVar_list[7] as Double?
      val audioFadeOut = pigeonVar_list[8] as Double?
      val videoClip = pigeonVar_list[9] as VideoClip?
      val imageClip = pigeonVar_list[10] as ImageClip?
      val audioClip = pigeonVar_list[11] as AudioClip?
      val transitionOpen = pigeonVar_list[12] as TransitionItem?
      val transitionEnd = pigeonVar_list[13] as TransitionItem?
      val transform2d = pigeonVar_list[14] as TransformItem?
      val animate = pigeonVar_list[15] as TransformAnimation?
      val groupId = pigeonVar_list[16] as String?
      val opacity = pigeonVar_list[17] as Double?
      val systemAudioGain = pigeonVar_list[18] as Double?
      val hasAiGeneratedContent = pigeonVar_list[19] as Boolean?
      return ClipInfo(uuid, start, duration, speed, volume, mute, enhanceStrength, audioFadeIn, audioFadeOut, videoClip, imageClip, audioClip, transitionOpen, transitionEnd, transform2d, animate, groupId, opacity, systemAudioGain, hasAiGeneratedContent)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      uuid,
      start,
      duration,
      speed,
      volume,
      mute,
      enhanceStrength,
      audioFadeIn,
      audioFadeOut,
      videoClip,
      imageClip,
      audioClip,
      transitionOpen,
      transitionEnd,
      transform2d,
      animate,
      groupId,
      opacity,
      systemAudioGain,
      hasAiGeneratedContent,
    )
  }
  /**
   * The type check runs before the identity check. The comparison then goes to
   * PigeonUtils.deepEquals over both lists, which hold the nested clip objects as they are.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is ClipInfo) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
