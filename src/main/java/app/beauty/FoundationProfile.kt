/*
 * Decodes a foundation color and four integer intensities from a map and logs the raw map on
 * construction.
 */
package app.beauty

import app.log.Diagnostics

class FoundationProfile(map: Map<String, Any>) : Toggleable(map) {
    val color = ArgbColor.fromMap(map["color"] as? Map<String, Any>)
    val intensity = (map["intensity"] as? Number)?.toInt() ?: 0
    val glowIntensity = (map["glowIntensity"] as? Number)?.toInt() ?: 0
    val coverageIntensity = (map["coverageIntensity"] as? Number)?.toInt() ?: 0
    val skinSmoothIntensity = (map["skinSmoothIntensity"] as? Number)?.toInt() ?: 0

    /**
     * Runs after the property initializers above, so the log happens once every field is decoded.
     */
    init {
        Diagnostics.Logger.log("FoundationDecodableProfile", map.toString())
    }
}
