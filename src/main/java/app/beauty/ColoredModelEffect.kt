/*
 * A model effect that adds an intensity, an optional color, a 3D flag and a guid, and always
 * passes 0 to the base as supportedMode.
 */
package app.beauty

class ColoredModelEffect(
    val intensity: Int,
    val color: ArgbColor?,
    modelIndex: Int,
    anchor: List<*>,
    val threeDMode: Boolean,
    val guid: String) : ModelEffectBase(0, modelIndex, anchor) {
  companion object {
    /**
     * A null map gives null. Missing keys fall back to 0, a null color, an empty anchor list,
     * false and an empty guid. The 3D flag is read from the key is3DMode.
     */
    fun fromMap(m: Map<String, Any?>?): ColoredModelEffect? {
      return if (m == null)
          null
      else
          ColoredModelEffect(
              (m["intensity"] as? Number)?.toInt() ?: 0,
              ArgbColor.fromMap(m["color"] as? Map<String, Any?>),
              (m["modelIndex"] as? Number)?.toInt() ?: 0,
              (m["anchor"] as? List<*>) ?: listOf<Any?>(),
              (m["is3DMode"] as? Boolean) ?: false,
              (m["guid"] as? String) ?: "")
    }
  }
}
