/*
 * Decodes a hair dye setup from a map: two colors, each with its own intensity and contrast, plus
 * brightness, ombre range and offset, color and dye modes, an image path, an id and a time
 * segment. Numbers default to 0 and strings to empty. The raw map is logged after all fields are
 * read.
 */
package app.beauty

import app.hair.HairDyeMode
import app.log.Diagnostics

class HairDyeProfile(map: Map<String, Any>) : Toggleable(map) {
    /**
     * Maps a 0–100 value onto 64–255: 0 gives 64, 100 gives 64+191=255, and 50 gives 159.5,
     * truncated to 159.
     */
    fun scaleIntensity(i: Int) = (i.toFloat() * 191 / 100 + 64).toInt()

    val intensity = (map["intensity"] as? Number)?.toInt() ?: 0

    val intensity2 = (map["intensity2"] as? Number)?.toInt() ?: 0

    val color = ArgbColor.fromMap(map["color"] as? Map<String, Any>)
    val color2 = ArgbColor.fromMap(map["color2"] as? Map<String, Any>)

    val contrast = (map["contrast"] as? Number)?.toInt() ?: 0

    val contrast2 = (map["contrast2"] as? Number)?.toInt() ?: 0

    val brightness = (map["brightness"] as? Number)?.toInt() ?: 0

    val ombreRange = (map["ombreRange"] as? Number)?.toDouble() ?: 0.0
    /**
     * A missing entry selects the first enum constant, and an index outside the constants throws;
     * hairDyeMode below is read the same way.
     */
    val colorMode: ColorMode = ColorMode.values()[(map["colorMode"] as? Number)?.toInt() ?: 0]
    val hairDyeMode: HairDyeMode = HairDyeMode.values()[(map["hairDyeMode"] as? Number)?.toInt() ?: 0]
    val ombreLineOffset: Double = (map["ombreLineOffset"] as? Number)?.toDouble() ?: 0.0
    val isColorOrderReversed: Boolean = (map["isColorOrderReversed"] as? Boolean) ?: false
    val fullColorImagePath = (map["fullColorImagePath"] as? String) ?: ""

    val id: String = (map["id"] as? String) ?: ""
    val segmentStartTimeInMs: Int = (map["segmentStartTimeInMs"] as? Number)?.toInt() ?: 0
    val segmentEndTimeInMs: Int = (map["segmentEndTimeInMs"] as? Number)?.toInt() ?: 0

    init {
        Diagnostics.Logger.log("HairdyeDecodableProfile", map.toString())
    }
}
