/*
 * Turns a loosely typed map of style settings into a read-only text style. Each entry is read with
 * a safe cast, so a missing key or a value of the wrong type falls back to a default instead of
 * failing. Colors arrive as hex strings without a leading "#", and a malformed one makes
 * Color.parseColor throw, which aborts construction. Properties are initialized once, in
 * declaration order, so later ones can read earlier ones.
 */
package app.sticker

import android.graphics.Color
import android.graphics.PointF

class TextStyle(val map: Map<String, Any?>) {
    val text: String = map["textString"] as? String ?: ""
    val fontName: String = map["fontName"] as? String ?: ""
    /**
     * Any Number is accepted; without one the size is 12.0 / 128.0, that is 0.09375.
     */
    val fontSize: Double = (map["fontSize"] as? Number)?.toDouble() ?: 12.0 / 128.0
    /**
     * Only "left" and "right" are recognized; a missing, unknown or non-string value centers the
     * text.
     */
    val alignment: Int = when(map["alignment"] as? String) {
        "left" -> ALIGNMENT_LEFT
        "right" -> ALIGNMENT_RIGHT
        else -> ALIGNMENT_CENTER
    }
    /**
     * An empty or missing string gives opaque white, while the other color properties default to
     * transparent.
     */
    val foregroundColor: Color = (map["foregroundColor"] as? String).let {
        if (it.isNullOrEmpty()) {
            Color.valueOf(Color.WHITE)
        } else {
            // The "#" is prepended here, so "FF0000" parses as "#FF0000"; a value that already
            // starts with "#" becomes "##…" and fails to parse.
            Color.valueOf(Color.parseColor("#$it"))
        }
    }
    val strokeColor: Color = (map["strokeColor"] as? String).let {
        if (it.isNullOrEmpty()) {
            Color.valueOf(Color.TRANSPARENT)
        } else {
            Color.valueOf(Color.parseColor("#$it"))
        }
    }
    val strokeWidth: Double = (map["strokeWidth"] as? Number)?.toDouble() ?: 0.0
    val shadowColor: Color = (map["shadowColor"] as? String).let {
        if (it.isNullOrEmpty()) {
            Color.valueOf(Color.TRANSPARENT)
        } else {
            Color.valueOf(Color.parseColor("#$it"))
        }
    }
    val shadowBlurRadius: Double = (map["shadowBlurRadius"] as? Number)?.toDouble() ?: 0.0
    /**
     * Each coordinate defaults to 0 on its own, so giving only shadowOffsetX yields (x, 0).
     */
    val shadowOffset: PointF = PointF((map["shadowOffsetX"] as? Number)?.toFloat() ?: 0.0f, (map["shadowOffsetY"] as? Number)?.toFloat() ?: 0.0f)
    val backgroundColor: Color = (map["backgroundColor"] as? String).let {
        if (it.isNullOrEmpty()) {
            Color.valueOf(Color.TRANSPARENT)
        } else {
            Color.valueOf(Color.parseColor("#$it"))
        }
    }
    /**
     * Without a number this is -1 (BACKGROUND_MODE_DEFAULT), not 0.
     */
    val backgroundMode: Int = (map["backgroundMode"] as? Number)?.toInt() ?: BACKGROUND_MODE_DEFAULT
    val backgroundRadius: Double = (map["backgroundRadius"] as? Number)?.toDouble() ?: 0.0
    val indent: Double = (map["indent"] as? Number)?.toDouble() ?: 0.0
    val underline: Boolean = map["underline"] as? Boolean ?: false
    /**
     * This reads foregroundColor, which must stay declared above, because initializers run top to
     * bottom and would otherwise see an unset value.
     */
    val underlineColor: Color = (map["underlineColor"] as? String).let {
        if (it.isNullOrEmpty()) {
            foregroundColor
        } else {
            Color.valueOf(Color.parseColor("#$it"))
        }
    }
    val strikethrough: Boolean = map["strikethrough"] as? Boolean ?: false
    val strikethroughColor: Color = (map["strikethroughColor"] as? String).let {
        if (it.isNullOrEmpty()) {
            foregroundColor
        } else {
            Color.valueOf(Color.parseColor("#$it"))
        }
    }
    val textOpacity: Double = (map["textOpacity"] as? Number)?.toDouble() ?: 1.0
    /**
     * Pairs the text with its start and end times, both defaulting to 0.0 when absent.
     */
    val timeRange: TimedText = TimedText(text, (map["timeStart"] as? Number)?.toDouble() ?: 0.0, (map["timeEnd"] as? Number)?.toDouble() ?: 0.0)
    /**
     * Unlike the other numbers, width and height have no default and stay null when absent.
     */
    val width: Double? = (map["width"] as? Number)?.toDouble()
    val height: Double? = (map["height"] as? Number)?.toDouble()
    val fitTextSize: Boolean = map["fitTextSize"] as? Boolean ?: false
    val styleGuid: String = map["styleGuid"] as? String ?: ""
    companion object {
        const val ALIGNMENT_LEFT = 0
        const val ALIGNMENT_RIGHT = 1
        const val ALIGNMENT_CENTER = 2

        const val BACKGROUND_MODE_DEFAULT = -1
    }
}
