/*
 * Holds one intensity and a variant scaled by 1.5 and truncated, so 33 scales to 49.
 */
package app.beauty

open class IntensityProfile(map: Map<String, Any>) : Toggleable(map) {
    val intensity: Int = (map["intensity"] as? Number)?.toInt() ?: 0

    val scaledIntensity: Int get() = (intensity * 1.5).toInt()
}
