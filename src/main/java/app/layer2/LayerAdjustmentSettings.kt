/*
 * Holds eleven tone adjustment values, builds them from a per-feature settings map and pushes them
 * onto a filter graph. fromSettings reads each feature through findSetting, and applyTo writes
 * every field in turn.
 */
package app.layer2

import beauty.BeautyFeature
import app.beauty.Toggleable
import app.beauty.ToneParams
import filter.FilterGraph

data class LayerAdjustmentSettings(
  val brightness: Float = 0f,
  val contrast: Float = 0f,
  val exposure: Float = 0f,
  val saturation: Float = 0f,
  val sharpness: Float = 0f,
  val highlights: Float = 0f,
  val shadows: Float = 0f,
  val light: Float = 0f,
  val dark: Float = 0f,
  val temperature: Float = 0f,
  val tint: Float = 0f
) {
  /**
   * True only when every field equals its zero default, compared through data-class equality.
   */
  fun isDefault(): Boolean = this == LayerAdjustmentSettings()

  /**
   * Sets all eleven values, zeros included, so fields left at their default are still sent to the
   * graph.
   */
  fun applyTo(filter: FilterGraph) {
    filter.setBrightness(brightness)
    filter.setContrast(contrast)
    filter.setExposure(exposure)
    filter.setSaturation(saturation)
    filter.setSharpness(sharpness)
    filter.setHighlights(highlights)
    filter.setShadows(shadows)
    filter.setLight(light)
    filter.setDark(dark)
    filter.setTemperature(temperature)
    filter.setTint(tint)
  }

  companion object {
    /**
     * Each field falls back to 0 when the map is null, the feature is absent or findSetting
     * rejects its entry; for example, a disabled BRIGHTNESS entry yields brightness 0. SHARPEN
     * feeds sharpness.
     */
    fun fromSettings(settings: Map<BeautyFeature, List<Toggleable>>?): LayerAdjustmentSettings =
      LayerAdjustmentSettings(
        brightness = findSetting(settings, BeautyFeature.BRIGHTNESS)?.brightness ?: 0f,
        contrast = findSetting(settings, BeautyFeature.CONTRAST)?.contrast ?: 0f,
        exposure = findSetting(settings, BeautyFeature.EXPOSURE)?.exposure ?: 0f,
        saturation = findSetting(settings, BeautyFeature.SATURATION)?.saturation ?: 0f,
        sharpness = findSetting(settings, BeautyFeature.SHARPEN)?.sharpness ?: 0f,
        highlights = findSetting(settings, BeautyFeature.HIGHLIGHTS)?.highlights ?: 0f,
        shadows = findSetting(settings, BeautyFeature.SHADOWS)?.shadows ?: 0f,
        light = findSetting(settings, BeautyFeature.LIGHT)?.light ?: 0f,
        dark = findSetting(settings, BeautyFeature.DARK)?.dark ?: 0f,
        temperature = findSetting(settings, BeautyFeature.TEMPERATURE)?.temperature ?: 0f,
        tint = findSetting(settings, BeautyFeature.TINT)?.tint ?: 0f
      )

    // The first entry for the feature counts only if it is an enabled tone setting.
    fun findSetting(settings: Map<BeautyFeature, List<Toggleable>>?, feature: BeautyFeature): ToneParams? =
      settings?.get(feature)
        ?.let { it.firstOrNull() as? ToneParams }
        ?.takeIf { it.enabled }
  }
}
