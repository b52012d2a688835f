/*
 * Abstract base whose enabled flag is read once from the map at construction, and is false when
 * the key is absent or not a Boolean.
 */
package app.beauty

abstract class Toggleable(m: Map<String, Any?>) {
  companion object {}

  val enabled = (m["enabled"] as? Boolean) ?: false
}
