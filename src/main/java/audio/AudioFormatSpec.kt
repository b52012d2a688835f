package audio

import android.media.MediaFormat

/** The part of an audio track's format that segments must share to be joined: codec, sample rate, channels. */
internal data class AudioFormatSpec(val mime: String, val sampleRate: Int, val channels: Int) {
  companion object {
    /** Null when the format lacks its mime, sample rate or channel count. */
    fun from(format: MediaFormat): AudioFormatSpec? {
      val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
      if (!format.containsKey(MediaFormat.KEY_SAMPLE_RATE) || !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) return null
      return AudioFormatSpec(mime, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
    }
  }
}
