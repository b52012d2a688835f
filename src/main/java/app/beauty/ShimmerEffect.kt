/*
 * Describes a shimmer read from map values and lazily turns it into a UIShimmer. When no color is
 * set, it falls back to the shared lipstick default.
 */
package app.beauty

import android.graphics.Color
import beauty.Shimmers
import com.torletro.youcammakeup.jniproxy.UIShimmer

class ShimmerEffect {
  companion object {
    val defaultShimmer: UIShimmer
      get() = Shimmers.LIPSTICK_DEFAULT_SHIMMER

    fun fromMap(m: Map<String, Any?>?): ShimmerEffect? {
      return if (m == null)
          null
      else
          ShimmerEffect().apply {
            color = ArgbColor.fromMap(m["color"] as? Map<String, Any?>)
            strength = (m["strength"] as? Number)?.toInt() ?: 0
            density = (m["density"] as? Number)?.toInt() ?: 0
            granularity = (m["granularity"] as? Number)?.toInt() ?: 0
          }
    }
  }

  var color: ArgbColor? = null
  var strength: Int = 0
  var density: Int = 0
  var granularity: Int = 0

  /**
   * This is built on first access only, so later changes to color, strength, density or
   * granularity do not affect the shimmer already returned.
   */
  val shimmer: UIShimmer by lazy {
    color?.let { c ->
      UIShimmer(
          Color.argb(c.alpha, c.red, c.green, c.blue), strength, density, granularity)
    } ?: Shimmers.LIPSTICK_DEFAULT_SHIMMER
  }
}
