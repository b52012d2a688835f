package app.clip

/** One timeline track as Dart sends it: its id, type, clips and optional role. */
data class TimelineTrack(
  val uuid: String,
  val type: TrackType,
  val clips: List<ClipInfo>? = null,
  val role: String? = null
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): TimelineTrack {
      val uuid = pigeonVar_list[0] as String
      val type = pigeonVar_list[1] as TrackType
      val clips = pigeonVar_list[2] as List<ClipInfo>?
      val role = pigeonVar_list[3] as String?
      return TimelineTrack(uuid, type, clips, role)
    }
  }
  fun toList(): List<Any?> = listOf(uuid, type, clips, role)
}
