package app.beauty

class ToneParams(map: Map<String, Any?>) : Toggleable(map) {
    val brightness: Int = (map["brightness"] as? Number)?.toInt() ?: 0
    /**
     * Contrast, saturation and highlights default to 1; the other eight fields default to 0.
     */
    val contrast: Int = (map["contrast"] as? Number)?.toInt() ?: 1
    val exposure: Int = (map["exposure"] as? Number)?.toInt() ?: 0
    val saturation: Int = (map["saturation"] as? Number)?.toInt() ?: 1
    val sharpness: Int = (map["sharpness"] as? Number)?.toInt() ?: 0
    val highlights: Int = (map["highlights"] as? Number)?.toInt() ?: 1
    val shadows: Int = (map["shadows"] as? Number)?.toInt() ?: 0
    val light: Int = (map["light"] as? Number)?.toInt() ?: 0
    val dark: Int = (map["dark"] as? Number)?.toInt() ?: 0
    val temperature: Int = (map["temperature"] as? Number)?.toInt() ?: 0
    val tint: Int = (map["tint"] as? Number)?.toInt() ?: 0
}
