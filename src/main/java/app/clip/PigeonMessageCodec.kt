/*
 * The type bytes in readValueOfType and writeValue must stay paired, because each side knows the
 * other only through them. Unknown bytes and unknown values go to the standard codec.
 */
package app.clip

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** The TimelineApi codec: the timeline classes travel as their toList() forms under their own type bytes. */
class PigeonMessageCodec : StandardMessageCodec() {
  @Suppress("UNCHECKED_CAST")
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Deferred, so the list is read from the buffer only by the branch that needs it.
    val list = { readValue(buffer) as List<Any?> }
    // Byte is signed: 129 arrives as -127, and masking with 0xff restores 129.
    return when (type.toInt() and 0xff) {
      // TrackType travels as its raw Long; an unknown raw decodes to null.
      129 -> (readValue(buffer) as Long?)?.let { TrackType.ofRaw(it.toInt()) }
      130 -> TimelineTrack.fromList(list())
      131 -> ClipInfo.fromList(list())
      132 -> VideoClip.fromList(list())
      133 -> ImageClip.fromList(list())
      134 -> AudioClip.fromList(list())
      135 -> ClipCrop.fromList(list())
      136 -> MusicInfo.fromList(list())
      137 -> TransitionItem.fromList(list())
      138 -> TransformItem.fromList(list())
      139 -> TransformAnimation.fromList(list())
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    val (type, body) = when (value) {
      is TrackType -> 129 to value.raw.toLong()
      is TimelineTrack -> 130 to value.toList()
      is ClipInfo -> 131 to value.toList()
      is VideoClip -> 132 to value.toList()
      is ImageClip -> 133 to value.toList()
      is AudioClip -> 134 to value.toList()
      is ClipCrop -> 135 to value.toList()
      is MusicInfo -> 136 to value.toList()
      is TransitionItem -> 137 to value.toList()
      is TransformItem -> 138 to value.toList()
      is TransformAnimation -> 139 to value.toList()
      else -> return super.writeValue(stream, value)
    }
    stream.write(type)
    // The body list goes back through writeValue, so nested timeline objects get their own type
    // bytes.
    writeValue(stream, body)
  }
}
