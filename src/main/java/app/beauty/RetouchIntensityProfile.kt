/*
 * Reads five retouch intensities from the settings map, each 0 when missing or not a number;
 * fractional values are truncated by toInt().
 */
package app.beauty

class RetouchIntensityProfile(
    map: Map<String, Any>
) : Toggleable(map) {
    val eyeBagIntensity = (map["eyeBagIntensity"] as? Number)?.toInt() ?: 0
    val foreheadIntensity = (map["foreheadIntensity"] as? Number)?.toInt() ?: 0
    val cornerIntensity = (map["cornerIntensity"] as? Number)?.toInt() ?: 0
    val cheekIntensity = (map["cheekIntensity"] as? Number)?.toInt() ?: 0
    val shapeIntensity = (map["shapeIntensity"] as? Number)?.toInt() ?: 0
}
