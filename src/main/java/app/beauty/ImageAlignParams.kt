/*
 * Turns the map's imagePath, alignMode, alignDisplay and speed into fields, translating short mode
 * names into constant-style strings and filling defaults for anything missing.
 */
package app.beauty

class ImageAlignParams(map: Map<String, Any?>) : Toggleable(map) {
    val imagePath: String = (map["imagePath"] as? String) ?: ""
    /**
     * Any unlisted, missing or non-string alignMode, "center" included, yields ALIGN_CENTER.
     */
    val alignMode: String = when ((map["alignMode"] as? String) ?: "") {
        "left" -> "ALIGN_LEFT_CROP"
        "right" -> "ALIGN_RIGHT_CROP"
        "top" -> "ALIGN_TOP_CROP"
        "bottom" -> "ALIGN_BOTTOM_CROP"
        "topLeft" -> "ALIGN_TOP_LEFT_CROP"
        "topRight" -> "ALIGN_TOP_RIGHT_CROP"
        "bottomLeft" -> "ALIGN_BOTTOM_LEFT_CROP"
        "bottomRight" -> "ALIGN_BOTTOM_RIGHT_CROP"
        else -> "ALIGN_CENTER"
    }
    /**
     * Only "fullEffect" selects FULL_EFFECT; every other value, absent included, gives
     * FULL_FOOTAGE.
     */
    val alignDisplay: String = when ((map["alignDisplay"] as? String) ?: "") {
        "fullEffect" -> "FULL_EFFECT"
        else -> "FULL_FOOTAGE"
    }
    val speed: Double = (map["speed"] as? Number)?.toDouble() ?: 1.0
}
