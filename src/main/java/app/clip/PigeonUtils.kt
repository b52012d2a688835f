/*
 * Builds the single-value and error lists sent as channel replies, and compares lists, maps and
 * byte arrays element by element.
 */
package app.clip

/** Helpers shared by the timeline pigeon classes: reply envelopes and deep equality. */
object PigeonUtils {
  fun singletonList(value: Any?): List<Any?> = listOf(value)

  fun errorDetails(error: Throwable): List<Any?> =
    listOf(error.javaClass.simpleName, error.toString(), "Cause: " + error.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(error))

  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
    if (a is List<*> && b is List<*>) return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    // Maps match when their sizes agree and each key of a exists in b with a deeply equal value.
    if (a is Map<*, *> && b is Map<*, *>) return a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
    return a == b
  }
}
