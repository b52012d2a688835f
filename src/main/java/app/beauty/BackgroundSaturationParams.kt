/*
 * Reads backgroundSaturation from the map as an Int; missing or non-numeric values become 0, and
 * 4.9 truncates to 4.
 */
package app.beauty

import com.google.gson.annotations.SerializedName

class BackgroundSaturationParams(map: Map<String, Any?>) : Toggleable(map) {
    @SerializedName("backgroundSaturation")
    val backgroundSaturation: Int = (map["backgroundSaturation"] as? Number)?.toInt() ?: 0
}
