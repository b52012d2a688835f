/*
 * Holds two file paths; occluder stays null until buildOccluder creates a loader from them,
 * replacing any earlier one.
 */
package app.beauty

open class OccluderProfile(map: Map<String, Any>) : Toggleable(map) {
    val occluderPath = (map["occluderPath"] as? String) ?: ""
    val obbPath = (map["obbPath"] as? String) ?: ""

    var occluder: Occluder3DLoader? = null

    fun buildOccluder() {
        occluder = Occluder3DLoader(occluderPath, obbPath)
    }
}
