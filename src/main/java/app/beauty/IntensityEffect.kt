package app.beauty

/**
 * Effect item with a single `intensity` value, `0` when the map entry is absent.
 */
class IntensityEffect(map: Map<String, Any?>) : Toggleable(map) {
    /**
     * toInt truncates toward zero, so 2.9 becomes 2.
     */
    val intensity: Int = (map["intensity"] as? Number)?.toInt() ?: 0
}
