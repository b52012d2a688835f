/*
 * Holds two pixel buffers with their sizes and strides, plus an intensity, a region origin, four
 * anchor points and a blend mode, all as mutable fields for callers to set.
 */
package app.beauty

import android.graphics.Point
import android.graphics.PointF

class FaceArtBuffer {
    var is_enable: Boolean = false
    var data: ByteArray? = null
    var width: Int = 0
    var height: Int = 0
    var stride: Int = 0
    var data_2: ByteArray? = null
    var width_2: Int = 0
    var height_2: Int = 0
    var stride_2: Int = 0
    var intensity: Int = 0
    var face_art_roi: Point = Point(0, 0)
    var anchor_point_left: PointF = PointF(285f, 288f)
    var anchor_point_top: PointF = PointF(459f, 213f)
    var anchor_point_right: PointF = PointF(633f, 288f)
    var anchor_point_bottom: PointF = PointF(459f, 363f)
    var blend_mode: Int = 6

    /**
     * Reallocates data only when the size changes, at 4 bytes per pixel: 100x50 gives stride 400
     * and a 20000-byte array; data_2 and its sizes are left untouched.
     */
    fun AllocByteArray(w: Int, h: Int) {
        if (width != w || height != h) {
            width = w
            height = h
            stride = w * 4
            data = ByteArray(width * height * 4)
        }
    }
}
