/*
 * Collects five portrait adjustments from a mixed profile list, picking FeatureValue entries by
 * their feature name.
 */
package app.beauty

data class PortraitAdjustmentSettings(
    val brightness: Int,
    val saturation: Int,
    val sharpness: Int,
    val light: Int,
    val contrast: Int
) {
    /**
     * True only when every adjustment is 0, the value fromProfiles gives to missing or disabled
     * features.
     */
    fun isDefault() = brightness == 0 && saturation == 0 && sharpness == 0 && light == 0 && contrast == 0

    companion object {
        fun fromProfiles(profiles: List<Any>): PortraitAdjustmentSettings {
            // Disabled features count as 0; when feature names repeat, toMap keeps the last entry.
            val values: Map<String, Int> = profiles
                .filterIsInstance<FeatureValue>()
                .map { it.feature to if (it.enabled) it.value else 0 }
                .toMap()
            return PortraitAdjustmentSettings(
                values["portraitBrightness"] ?: 0,
                values["portraitSaturation"] ?: 0,
                values["portraitSharpness"] ?: 0,
                values["portraitLight"] ?: 0,
                values["portraitContrast"] ?: 0
            )
        }
    }
}
