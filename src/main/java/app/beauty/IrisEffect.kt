package app.beauty

/**
 * Layered iris color. `intensity` is shared; `irisRadiusRatio`, `models`,
 * `colorLayers` and `staticLayerIndex` are layered-specific.
 */
open class IrisEffect(map: Map<String, Any?>) : Toggleable(map) {
    val intensity: Int = (map["intensity"] as? Number)?.toInt() ?: 0

    private val irisRadiusRatio: Double = (map["irisRadiusRatio"] as? Number)?.toDouble() ?: 0.0

    /**
     * Only the ArrayList type is checked here, not its elements.
     */
    @Suppress("UNCHECKED_CAST")
    private val models: ArrayList<ByteArray?>? = map["models"] as? ArrayList<ByteArray?>

    /**
     * One entry per color layer: the model picked by the layer's `modelIndex`,
     * decoded; `null` when the index or the model is missing.
     */
    @Suppress("UNCHECKED_CAST")
    val colorLayers: List<ByteArray?>? by lazy {
        (map["colorLayers"] as? ArrayList<*>)?.map {
            // An entry that is not a map throws on first access of colorLayers.
            val m = it as Map<String, Any?>
            (m["modelIndex"] as? Number)?.toInt()?.let { idx ->
                models?.getOrNull(idx)?.let { bytes ->
                    AlphaMask(bytes, AlphaMask.alpha8Options).alphaPixels
                }
            }
        }
    }

    /**
     * Per-layer tint colors, in the same order as [colorLayers]; `null` where a
     * layer has no readable color.
     */
    @Suppress("UNCHECKED_CAST")
    val colors: List<Int?>? by lazy {
        (map["colorLayers"] as? ArrayList<*>)?.map {
            val m = it as Map<String, Any?>
            // A missing or non-map color passes null to ArgbColor.fromMap.
            val color = m["color"] as? Map<String, Any?>
            ArgbColor.fromMap(color)?.argb
        }
    }

    val staticLayerBytes: ByteArray? by lazy {
        var ret: ByteArray? = null
        // Stays null when the index is absent, out of range, or models is absent.
        val index = (map["staticLayerIndex"] as? Number)?.toInt()
        if (index != null) {
            val bytes = models?.getOrNull(index)
            if (bytes != null) {
                ret = BitmapPixels(bytes).pixels
            }
        }
        ret
    }

    var indices: IntArray? = null
}
