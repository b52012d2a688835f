/*
 * Reads a color, an intensity and optional left and right model byte arrays from the map, wrapping
 * each array in an AlphaMask only when first read.
 */
package app.beauty

import android.graphics.Color

class ModelParams(map: Map<String, Any?>) : Toggleable(map) {
    /**
     * When fromMap yields null, the color is Color.TRANSPARENT.
     */
    val color: Int = ArgbColor.fromMap(map["color"] as? Map<String, Any?>)
        ?.let { argb ->
            Color.argb(argb.alpha, argb.red, argb.green, argb.blue)
        } ?: Color.TRANSPARENT
    val intensity: Int = (map["intensity"] as? Number)?.toInt() ?: 0
    val leftModel: ByteArray? = map["leftModel"] as? ByteArray
    val rightModel: ByteArray? = map["rightModel"] as? ByteArray

    /**
     * Built on first access and then reused; stays null whenever leftModel is null.
     */
    val leftModelData: AlphaMask? by lazy { leftModel?.let { AlphaMask(it, options = AlphaMask.alpha8Options) } }

    val rightModelData: AlphaMask? by lazy { rightModel?.let { AlphaMask(it, AlphaMask.alpha8Options) } }

}
