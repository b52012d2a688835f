/*
 * Reads background color channels, an alpha flag and a picture path from a map, with defaults for
 * missing or mistyped entries.
 */
package app.beauty

class BackgroundColorProfile(map: Map<String, Any>) : Toggleable(map) {
    val red: Double = (map["red"] as? Number)?.toDouble() ?: 0.0
    val green: Double = (map["green"] as? Number)?.toDouble() ?: 0.0
    val blue: Double = (map["blue"] as? Number)?.toDouble() ?: 0.0
    /**
     * Unlike the color channels, alpha defaults to 1.0 rather than 0.0.
     */
    val alpha: Double = (map["alpha"] as? Number)?.toDouble() ?: 1.0
    val alphaColor: Boolean = (map["isAlphaColor"] as? Boolean) ?: false
    val backgroundPicturePath: String = (map["backgroundPicturePath"] as? String) ?: ""
}
