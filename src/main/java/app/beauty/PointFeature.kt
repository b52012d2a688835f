/*
 * Wraps a 2D point taken from the first two numeric entries of a list.
 */
package app.beauty

import android.graphics.PointF

class PointFeature(point: List<*>) {
  /**
   * Each coordinate is truncated to an int before it becomes a float, so 3.7 becomes 3.0. A
   * missing entry becomes 0, and a non-numeric entry throws.
   */
  val point = PointF(
      if (0 <= point.lastIndex) (point[0] as Number).toInt().toFloat() else 0f,
      if (1 <= point.lastIndex) (point[1] as Number).toInt().toFloat() else 0f)

  companion object {
    fun fromPointLists(pointLists: List<List<*>>?): List<PointFeature>? =
        pointLists?.map { PointFeature(it) }
  }
}
