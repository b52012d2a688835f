/*
 * Mutable holder for a base point, three axis vectors, a per-axis scale and an anchor index. All
 * of them are zero, with anchor -1, until they are set or copied in.
 */
package app.beauty

class AxisTransform {
    companion object {
        const val MAX_CHAIN_COUNT = 50
    }

    var base_x = 0f
    var base_y = 0f
    var base_z = 0f

    var axis1_x = 0f
    var axis1_y = 0f
    var axis1_z = 0f

    var axis2_x = 0f
    var axis2_y = 0f
    var axis2_z = 0f

    var axis3_x = 0f
    var axis3_y = 0f
    var axis3_z = 0f

    var axis_scale_x = 0f
    var axis_scale_y = 0f
    var axis_scale_z = 0f

    var anchor = -1

    /**
     * Overwrites every field with the matching value from other, and does nothing when other is
     * null. Because all fields are primitives, the two objects share no state afterwards.
     */
    fun Copy(other: AxisTransform?) {
        other ?: return
        anchor = other.anchor

        base_x = other.base_x
        base_y = other.base_y
        base_z = other.base_z

        axis1_x = other.axis1_x
        axis1_y = other.axis1_y
        axis1_z = other.axis1_z

        axis2_x = other.axis2_x
        axis2_y = other.axis2_y
        axis2_z = other.axis2_z

        axis3_x = other.axis3_x
        axis3_y = other.axis3_y
        axis3_z = other.axis3_z

        axis_scale_x = other.axis_scale_x
        axis_scale_y = other.axis_scale_y
        axis_scale_z = other.axis_scale_z
    }
}
