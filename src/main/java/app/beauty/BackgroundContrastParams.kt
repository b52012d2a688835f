/*
 * Reads backgroundContrast from the map as an Int; missing or non-numeric values become 0, and 4.9
 * truncates to 4.
 */
package app.beauty

import com.google.gson.annotations.SerializedName

class BackgroundContrastParams(map: Map<String, Any?>) : Toggleable(map) {
    @SerializedName("backgroundContrast")
    val backgroundContrast: Int = (map["backgroundContrast"] as? Number)?.toInt() ?: 0
}
