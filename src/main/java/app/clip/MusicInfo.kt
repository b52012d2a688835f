/*
 * Holds metadata for one music track and converts it to and from a six-entry positional list,
 * whose order fromList and toList share.
 */
package app.clip

data class MusicInfo(
  val audioId: String,
  val title: String,
  val genres: String,
  val duration: Double,
  val isPremium: Boolean,
  val type: String
) {
  companion object {
    /**
     * All six entries are non-nullable, so any null throws. duration must be a boxed Double, so an
     * integer value such as 30 in place of 30.0 fails the cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): MusicInfo {
      val audioId = pigeonVar_list[0] as String
      val title = pigeonVar_list[1] as String
      val genres = pigeonVar_list[2] as String
      val duration = pigeonVar_list[3] as Double
      val isPremium = pigeonVar_list[4] as Boolean
      val type = pigeonVar_list[5] as String
      return MusicInfo(audioId, title, genres, duration, isPremium, type)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      audioId,
      title,
      genres,
      duration,
      isPremium,
      type,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is MusicInfo) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
