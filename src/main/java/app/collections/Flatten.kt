package app.collections

/** A snapshot of the elements as a new list, so the caller may act on them while the source list changes. */
fun <T> Iterable<T>.flatten(): List<T> = toList()
