/*
 * Extends the Flutter standard codec so fourteen C2PA message classes can cross the platform
 * channel. writeValue tags each known object with one byte from 129 to 142 and then writes its
 * positional list from toList. The enum is the exception and writes its raw number as a Long.
 * readValueOfType reverses this by reading the next value and passing it to the matching fromList
 * or ofRaw. Anything else falls through to the standard codec in both directions, so tag numbers
 * and list orders must match exactly on both sides.
 */
package c2pa.pigeon

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Message codec mapping the C2PA message classes to custom type bytes (129..142). */
open class C2paMessageCodec : StandardMessageCodec() {
  /**
   * The type arrives as a signed byte, so tag 129 shows up here as -127 and 142 as -114; each case
   * below is its write tag minus 256.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-127).toByte() -> {
        // The enum travels as its raw number; a null payload yields null instead of a lookup.
        val value = readValue(buffer) as Long?
        return (value?.let { NativeOriginalMediaSourceType.ofRaw(value.toInt()) })
      }
      (-126).toByte() -> {
        // A payload that is not a list, including null, makes the safe cast fail and the case
        // return null rather than throw.
        return (readValue(buffer) as? List<Any?>)?.let {
          NativeC2paCapabilities.fromList(it)
        }
      }
      (-125).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          OperationHandle.fromList(it)
        }
      }
      (-124).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PathReadRequest.fromList(it)
        }
      }
      (-123).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PathSignRequest.fromList(it)
        }
      }
      (-122).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          NativeC2paValidationStatus.fromList(it)
        }
      }
      (-121).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ReadResult.fromList(it)
        }
      }
      (-120).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          Progress.fromList(it)
        }
      }
      (-119).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ReadCompletion.fromList(it)
        }
      }
      (-118).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          SignCompletion.fromList(it)
        }
      }
      (-117).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          NativeC2paFailure.fromList(it)
        }
      }
      (-116).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          NativeOriginalMediaRequest.fromList(it)
        }
      }
      (-115).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          NativeMaterializedOriginalMedia.fromList(it)
        }
      }
      (-114).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          NativeOriginalMediaCompletion.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * StandardMessageCodec writes list elements through this same writeValue, so nested objects such
   * as the media inside NativeOriginalMediaCompletion get their own tag inside the outer list.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is NativeOriginalMediaSourceType -> {
        // write emits only the low byte of its Int argument, so 129 is stored as the byte that
        // reads back as -127.
        stream.write(129)
        writeValue(stream, value.raw.toLong())
      }
      is NativeC2paCapabilities -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is OperationHandle -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is PathReadRequest -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is PathSignRequest -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is NativeC2paValidationStatus -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is ReadResult -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is Progress -> {
        stream.write(136)
        writeValue(stream, value.toList())
      }
      is ReadCompletion -> {
        stream.write(137)
        writeValue(stream, value.toList())
      }
      is SignCompletion -> {
        stream.write(138)
        writeValue(stream, value.toList())
      }
      is NativeC2paFailure -> {
        stream.write(139)
        writeValue(stream, value.toList())
      }
      is NativeOriginalMediaRequest -> {
        stream.write(140)
        writeValue(stream, value.toList())
      }
      is NativeMaterializedOriginalMedia -> {
        stream.write(141)
        writeValue(stream, value.toList())
      }
      is NativeOriginalMediaCompletion -> {
        stream.write(142)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
