/*
 * Adds an integer mode, defaulting to 0, to the inherited intensity and its scaled form.
 */
package app.beauty

class ModeIntensityProfile(map: Map<String, Any>) :
    IntensityProfile(map) {
    val mode: Int = (map["mode"] as? Number)?.toInt() ?: 0
}
