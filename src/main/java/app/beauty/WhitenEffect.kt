package app.beauty

/**
 * Whitening effect with a main `intensity` and a separate `whitenIntensity`,
 * both `0` when absent.
 */
class WhitenEffect(map: Map<String, Any?>) : Toggleable(map) {
    val intensity: Int = (map["intensity"] as? Number)?.toInt() ?: 0
    /**
     * Read independently of intensity, and fractions are truncated toward zero.
     */
    val whitenIntensity: Int = (map["whitenIntensity"] as? Number)?.toInt() ?: 0
}
