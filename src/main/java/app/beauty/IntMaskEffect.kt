/*
 * Parses the same settings as the 8-bit mask variant but allocates an IntArray buffer of template
 * width times height. modelList still decodes 8-bit alpha pixels, and the class is open for
 * subclassing.
 */
package app.beauty

import app.effect2.FaceConstants

/** 32-bit mask 遮罩类特效公共参数。 */
open class IntMaskEffect(map: Map<String, *>) : Toggleable(map) {
  val color = ArgbColor.fromMap(map["color"] as? Map<String, Any?>)?.argb
  val intensity = (map["intensity"] as? Number)?.toInt() ?: 0
  val buffer =
      IntArray(
          FaceConstants.TemplateConstants.templateWidth * FaceConstants.TemplateConstants.templateHeight,
      )
  private val models = map["models"] as? ArrayList<ByteArray>
  val modelList by lazy {
    models?.map { AlphaMask(it, AlphaMask.alpha8Options).alphaPixels }
  }
}
