/*
 * Timeline track kinds keyed by raw ints; ofRaw returns null for unknown values.
 */
package app.clip

enum class TrackType(val raw: Int) {
  MASTER(0),
  PIP(1),
  MUSIC(2),
  ENHANCE_VOICE(3),
  TEXT_TO_SPEECH(4),
  AUDIO_DENOISE(5);

  companion object {
    fun ofRaw(raw: Int): TrackType? = values().firstOrNull { it.raw == raw }
  }
}
