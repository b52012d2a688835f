/*
 * Snapshots a filter's parameter map into typed read-only properties once, at construction,
 * alongside whatever the base Toggleable reads from the same map.
 */
package app.beauty

/**
 * Filter item parsed from its parameter map. Missing or mistyped entries fall
 * back to `false`, `0.0`, `""` or a new empty list.
 */
class FilterEffect(map: Map<String, Any?>) : Toggleable(map) {
    val advanceEffect: Boolean = (map["isAdvanceEffect"] as? Boolean) ?: false
    /**
     * Any Number is accepted, so an Int entry 1 becomes 1.0, while a String "1" is not a Number
     * and gives 0.0.
     */
    val effectStrength: Double = (map["EffectStrength"] as? Number)?.toDouble() ?: 0.0
    val colorTablePath: String = (map["colorTablePath"] as? String) ?: ""
    val gpuColorFilter: String = (map["GPUColorFilter"] as? String) ?: ""
    val colorTable: String = (map["colorTable"] as? String) ?: ""
    /**
     * Only the outer list type is checked; the elements stay untyped and may be of any type,
     * including null.
     */
    val preOutOfFaceBlend: List<Any?> =
        (map["preOutOfFaceBlend"] as? List<*>) ?: ArrayList<Any?>()
    val applyOutOfFaceBlur: Boolean = (map["isApplyOutOfFaceBlur"] as? Boolean) ?: false
    val blurIntensity: Double = (map["blurIntensity"] as? Number)?.toDouble() ?: 0.0
    val outOfFaceBlend: List<Any?> = (map["outOfFaceBlend"] as? List<*>) ?: ArrayList<Any?>()
    val postOutOfFaceBlend: List<Any?> =
        (map["postOutOfFaceBlend"] as? List<*>) ?: ArrayList<Any?>()
    val frameImageName: String = (map["frameImageName"] as? String) ?: ""
    val frameStretchRect: List<Any?> =
        (map["frameStretchRect"] as? List<*>) ?: ArrayList<Any?>()
}
