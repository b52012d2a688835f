/*
 * Holds an eyebrow texture's bytes, size, model feature points, mode and feather bytes, filled
 * field by field by its callers.
 */
package app.beauty

import android.graphics.PointF

/** 眉毛渲染数据。 */
class EyebrowTextureData(
) {
  lateinit var data: ByteArray
  var width = 0
  var height = 0
  var stride = 0
  var model_eyebrow_top: PointF? = null
  var model_eyebrow_head: PointF? = null
  var model_eyebrow_tail: PointF? = null
  var model_eyebrow_upper1: PointF? = null
  var model_eyebrow_upper2: PointF? = null
  var model_eyebrow_upper3: PointF? = null
  var model_eyebrow_lower1: PointF? = null
  var model_eyebrow_lower2: PointF? = null
  var model_eyebrow_lower3: PointF? = null
  lateinit var feather_data: ByteArray
  var mode = 0
  val is_enable = true

  fun AllocByteArray(aWidth: Int, aHeight: Int) {
    // Reallocates only when the size changes. For example, 100x40 gives a stride of 200 and 8000
    // bytes, while the same size keeps the existing data.
    if (width != aWidth || height != aHeight) {
      width = aWidth
      height = aHeight
      // 两个8bit通道
      stride = width * 2
      data = ByteArray(height * stride)
    }
  }
}
