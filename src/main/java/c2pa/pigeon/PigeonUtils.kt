/*
 * Builds the list replies sent back over the C2PA channel and compares message values
 * structurally. wrapResult and wrapError make the success and error envelopes. deepEquals recurses
 * into arrays, lists and maps and falls back to equals for anything else.
 */
package c2pa.pigeon

import android.util.Log

/** Reply envelopes and structural equality shared by the C2PA channel messages. */
object PigeonUtils {
  fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
  }

  fun wrapError(exception: Throwable): List<Any?> {
    // A C2paException keeps its own code, message and details. Any other throwable is reported by
    // class name and toString, plus its cause and stack trace.
    return if (exception is C2paException) {
      listOf(exception.code, exception.message, exception.details)
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
      )
    }
  }

  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
    if (a is IntArray && b is IntArray) return a.contentEquals(b)
    if (a is LongArray && b is LongArray) return a.contentEquals(b)
    if (a is DoubleArray && b is DoubleArray) return a.contentEquals(b)
    if (a is Array<*> && b is Array<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      // Maps match when the sizes agree and every key of a is in b with a deep-equal value; with
      // equal sizes this also covers the other direction.
      return a.size == b.size && a.all { (b as Map<Any?, Any?>).containsKey(it.key) && deepEquals(it.value, b[it.key]) }
    }
    return a == b
  }

  object ErrorFactory {
    fun createError(channelName: String): C2paException {
      return C2paException("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
    }

    fun equalLists(a: List<Any?>, b: List<Any?>): Boolean = deepEquals(a, b)
  }
}

typealias C2paPigeonUtils = PigeonUtils
