/*
 * Reads two integer intensities from a map; absent or non-numeric entries give 0.
 */
package app.beauty

class ColorIntensityProfile(map: Map<String, Any>) : Toggleable(map) {
    val intensity = (map["intensity"] as? Number)?.toInt() ?: 0
    val colorIntensity = (map["colorIntensity"] as? Number)?.toInt() ?: 0
}
