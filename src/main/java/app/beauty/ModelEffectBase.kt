/*
 * Base for model effects that holds a mode, a model index and an untyped anchor list.
 */
package app.beauty

open class ModelEffectBase(val supportedMode: Int, val modelIndex: Int, val anchor: List<*>) {

  companion object {
    /**
     * Unlike the subclass factories, a null map yields a default instance with 0, 0 and an empty
     * anchor rather than null.
     */
    fun fromMap(m: Map<String, Any?>?) =
        if (m == null)
            ModelEffectBase(0, 0, listOf<Any?>())
        else
            ModelEffectBase(
                (m["supportedMode"] as? Number)?.toInt() ?: 0,
                (m["modelIndex"] as? Number)?.toInt() ?: 0,
                (m["anchor"] as? List<*>) ?: listOf<Any?>())
  }
}
