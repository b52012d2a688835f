/*
 * Reads backgroundBlur from the map as an Int, falling back to 0 when missing or non-numeric.
 */
package app.beauty

import com.google.gson.annotations.SerializedName

class BackgroundBlurParams(map: Map<String, Any?>) : Toggleable(map) {
    @SerializedName("backgroundBlur")
    val backgroundBlur: Int = (map["backgroundBlur"] as? Number)?.toInt() ?: 0
}
