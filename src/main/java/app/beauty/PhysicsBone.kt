/*
 * Mutable record of one bone's physics parameters, defaulting to mass 1, length 1, parent index -1
 * and not valid.
 */
package app.beauty

class PhysicsBone {
    var radius_x: Float = 0f
    var radius_y: Float = 0f
    var radius_z: Float = 0f
    var mass: Float = 1.0f
    var damping: Float = 0f
    var base_x: Float = 0.0f
    var base_y: Float = 0.0f
    var base_z: Float = 0.0f
    var parent_index: Int = -1
    var is_valid: Boolean = false
    var rotation: Float = 0f
    var length: Float = 1.0f

    companion object {
        const val MAX_OBJECT_COUNT = 10
        /**
         * One shared instance holding the default values above.
         */
        val NULL = PhysicsBone()
    }
}
