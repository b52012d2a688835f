/*
 * Reads a single integer intensity, 0 when absent or non-numeric, with no scaled form.
 */
package app.beauty

class SimpleIntensityProfile(map: Map<String, Any>) : Toggleable(map) {
    val intensity = (map["intensity"] as? Number)?.toInt() ?: 0
}
