/*
 * Reads one integer stored under the feature name itself, so the key varies per instance.
 */
package app.beauty

class FeatureValue(val feature: String, map: Map<String, Any>) : Toggleable(map) {
    val value = (map[feature] as? Number)?.toInt() ?: 0
}
