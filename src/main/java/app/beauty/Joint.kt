/*
 * Holds one joint's 3D position and two index links; Copy overwrites every field from another
 * joint in place.
 */
package app.beauty

class Joint {
    var position_x: Float = 0f
    var position_y: Float = 0f
    var position_z: Float = 0f
    var index1: Int = -1
    var index2: Int = -1

    companion object {
        const val MAX_JOINT_COUNT = 50
    }

    fun Copy(src: Joint?) {
        // A null source leaves this joint unchanged.
        if (src == null) return
        index1 = src.index1
        index2 = src.index2
        position_x = src.position_x
        position_y = src.position_y
        position_z = src.position_z
    }
}
