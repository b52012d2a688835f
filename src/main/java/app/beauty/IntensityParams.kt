/*
 * Reads intensity from the map as an Int, defaulting to 0.
 */
package app.beauty

class IntensityParams(map: Map<String, Any?>) : Toggleable(map) {
    val intensity = (map["intensity"] as? Number)?.toInt() ?: 0
}
