package app.sticker

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.preview.PreviewSize
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lays text art out on the preview: the text box's size in preview pixels (width and height are fractions of the
 * preview's width and height, like the font size) and the text broken into the lines that box holds.
 */
object TextLayout {
    fun measureWidth(style: TextStyle, previewSize: PreviewSize): Float? = style.width?.let { (it * previewSize.width).toFloat() }

    fun measureHeight(style: TextStyle, previewSize: PreviewSize): Float? = style.height?.let { (it * previewSize.height).toFloat() }

    /**
     * The text with a line break wherever it wraps in the box width, at the style's font and size; unchanged when the
     * style has no width or its text is fitted to the box.
     */
    fun buildTitle(text: String, style: TextStyle, previewSize: PreviewSize): String {
        val boxWidth = measureWidth(style, previewSize)
        if (boxWidth == null || style.fitTextSize || text.isEmpty()) return text
        val font = FontRegistry.enumerateFonts().firstOrNull { it.name == style.fontName } ?: FontRegistry.getDefault()
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            typeface = font.typeface
            textSize = max((style.fontSize * previewSize.width).toFloat(), 1f)
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(boxWidth.roundToInt(), 1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(true).build()
        return (0 until layout.lineCount).joinToString("\n") {
            text.substring(layout.getLineStart(it), layout.getLineEnd(it)).trimEnd('\n')
        }
    }
}
