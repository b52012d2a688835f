/*
 * Holds a color as four separate integer channels, built from string-keyed maps, and computes the
 * packed ARGB int only when it is first used.
 */
package app.beauty

import android.graphics.Color

class ArgbColor(val red: Int, val green: Int, val blue: Int, val alpha: Int) {
  /**
   * Alpha goes into the top byte, so red 255, green 0, blue 0, alpha 255 packs to 0xFFFF0000.
   */
  val argb: Int by lazy { Color.argb(alpha, red, green, blue) }

  companion object {
    /**
     * A null list gives null. Any missing or non-numeric channel becomes 0, so a map without alpha
     * gives a fully transparent color.
     */
    fun fromMapList(maps: List<Map<String, Any?>>?): List<ArgbColor>? =
        maps?.map { m ->
          ArgbColor(
              (m["red"] as? Number)?.toInt() ?: 0,
              (m["green"] as? Number)?.toInt() ?: 0,
              (m["blue"] as? Number)?.toInt() ?: 0,
              (m["alpha"] as? Number)?.toInt() ?: 0)
        }

    fun fromMap(m: Map<String, Any?>?): ArgbColor? {
      return if (m == null)
          null
      else
          ArgbColor(
              (m["red"] as? Number)?.toInt() ?: 0,
              (m["green"] as? Number)?.toInt() ?: 0,
              (m["blue"] as? Number)?.toInt() ?: 0,
              (m["alpha"] as? Number)?.toInt() ?: 0)
    }
  }
}
