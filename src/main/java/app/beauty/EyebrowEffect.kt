/*
 * Parses eyebrow settings from a map: missing numbers default to 0, the two positions stay null,
 * and is3DMode defaults to true. Lazy properties decode the model and feather images, resolve the
 * render mode, and assemble an EyebrowTextureData from them. buildTemplate passes that texture to
 * the current VenusScope instance and wraps the output bytes in a live 3D template. liveTemplate
 * stays null until buildTemplate has run.
 */
package app.beauty

import app.eyebrow.EyebrowModeType
import app.eyebrow.EyebrowRenderMode
import app.media3.VenusScope
import com.torletro.clgpuimage.CLMakeupLiveFilter
import com.torletro.youcammakeup.jniproxy.CUIVenusLive
import java.nio.ByteBuffer

/** 眉毛特效参数。 */
class EyebrowEffect(map: Map<String, *>) : Toggleable(map) {
  val color = EffectColor.fromMap(map["color"] as? Map<*, *>)?.toArgb()
  val intensity = (map["intensity"] as? Number)?.toInt() ?: 0
  val thickness = (map["thickness"] as? Number)?.toInt() ?: 0
  val hiddenIntensity = (map["hiddenIntensity"] as? Number)?.toInt() ?: 0
  val is3DMode = map["is3DMode"] as? Boolean ?: true
  val curvature = (map["curvature"] as? Number)?.toInt() ?: 0
  val definition = (map["definition"] as? Number)?.toInt() ?: 0
  val positionX = (map["position_x"] as? Number)?.toInt()
  val positionY = (map["position_y"] as? Number)?.toInt()
  val headLocation = (map["headLocation"] as? Number)?.toInt() ?: 0
  val tailLocation = (map["tailLocation"] as? Number)?.toInt() ?: 0
  val oversize = (map["oversize"] as? Number)?.toInt() ?: 0
  val goldenRatio = map["goldenRatio"] as? Boolean ?: false
  val matchOriginalThickness = map["matchOriginalThickness"] as? Boolean ?: false
  val modelPoints = PointFeature.fromPointLists(map["modelPoints"] as? List<*>)
  val model by lazy { (map["model"] as? ByteArray)?.let { AlphaImage(it, AlphaImage.eyebrowFormat) } }
  val featherModel by lazy {
    (map["featherModel"] as? ByteArray)?.let { AlphaImage(it, AlphaImage.eyebrowFormat) }
  }
  val mode by lazy {
    val modes =
        mapOf(
            EyebrowModeType.EYEBROW_ORIGINAL_MODE to EyebrowRenderMode.EYEBROW_ORIGINAL_MODE,
            EyebrowModeType.EYEBROW_ART_DESIGN_MODE to EyebrowRenderMode.EYEBROW_ART_DESIGN_MODE,
            EyebrowModeType.EYEBROW_KAI_GOLDEN_MODE to EyebrowRenderMode.EYEBROW_KAI_GOLDEN_MODE,
            EyebrowModeType.EYEBROW_KAI_MINUS_MODE to EyebrowRenderMode.EYEBROW_KAI_MINUS_MODE,
            EyebrowModeType.EYEBROW_KAI_PLUS_MODE to EyebrowRenderMode.EYEBROW_KAI_PLUS_MODE,
        )
    // A missing mode looks up flutter value 0; an unknown value, or a type with no entry in modes,
    // falls back to the original mode.
    EyebrowModeType.fromFlutterValue((map["mode"] as? Number)?.toInt() ?: 0)?.let { modes[it] }
        ?: EyebrowRenderMode.EYEBROW_ORIGINAL_MODE
  }
  // 由眉毛模型、特征点和羽化模型组装的纹理数据
  val texture by lazy {
    EyebrowTextureData().also {
      // Fields are filled only as far as data exists. Without a model, width and height stay 0 and
      // data is never assigned. Without points, mode and feather data keep their defaults.
      model?.also { model ->
        it.width = model.size.width
        it.height = model.size.height
        // Stride equals width here, which is one byte per pixel.
        it.stride = model.size.width
        model.toByteArray()?.also { bytes ->
          it.data = bytes
          modelPoints?.also { points ->
            it.model_eyebrow_head = points.getOrNull(0)?.value
            it.model_eyebrow_top = points.getOrNull(1)?.value
            it.model_eyebrow_tail = points.getOrNull(2)?.value
            it.model_eyebrow_upper1 = points.getOrNull(3)?.value
            it.model_eyebrow_upper2 = points.getOrNull(4)?.value
            it.model_eyebrow_upper3 = points.getOrNull(5)?.value
            it.model_eyebrow_lower1 = points.getOrNull(6)?.value
            it.model_eyebrow_lower2 = points.getOrNull(7)?.value
            it.model_eyebrow_lower3 = points.getOrNull(8)?.value
            it.mode = mode.value
            featherModel?.toByteArray()?.also { feather -> it.feather_data = feather }
          }
        }
      }
    }
  }
  /**
   * Null until buildTemplate completes, and it can only be assigned from inside this class.
   */
  var liveTemplate: CLMakeupLiveFilter.LiveEyebrow3DTemplate? = null
        private set

  fun buildTemplate() {
    // Only a non-null empty list returns early; a null modelPoints still builds the template.
    if (modelPoints?.isEmpty() == true) {
      return
    }
    val event: CUIVenusLive = VenusScope.current
    val data = EyebrowTextureData()
    // goldenRatio and matchOriginalThickness are passed through x and y before K receives the
    // texture and a fresh output object.
    event.x(goldenRatio)
    event.y(matchOriginalThickness)
    event.K(texture, data)
    val template = CLMakeupLiveFilter.LiveEyebrow3DTemplate()
    // The template wraps data's bytes and size as they stand after K; ByteBuffer.wrap shares the
    // array rather than copying it.
    template.eyebrow3d_template = ByteBuffer.wrap(data.data)
    template.texture_width = data.width
    template.texture_height = data.height
    liveTemplate = template
  }
}
