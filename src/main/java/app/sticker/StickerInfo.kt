/*
 * Parses an untyped map into a sticker's optional image and text styles plus placement values, and
 * estimates the sticker's size in target pixels. The constructor never fails on bad input: each
 * missing or mistyped key yields null or a default. estimateSize chooses by content: image info
 * wins over text art, and with neither it logs a warning and returns zero size. For text art it
 * configures a temporary MediaTitle, lays it out at the preview size, reads its bounds where
 * TextLayout gives no measurement, then releases it.
 */
package app.sticker

import android.graphics.PointF
import android.util.SizeF
import app.log.Logger
import app.media.timeline.MediaTitle
import app.preview.PreviewSize
import kotlin.math.min

// Sticker information parsed from a map
class StickerInfo {
    val imageInfo: StickerImageInfo?
    private val textInfo: TextStyle?
    val textArtInfo: TextStyle?

    // Properties for drawing
    val center: PointF
    val rotation: Double
    val opacity: Double
    val flipped: Boolean
    val targetSize: SizeF

    /**
     * Numeric keys accept any Number, so Int or Double values both work; the nested maps become
     * null when absent or not maps.
     */
    constructor(map: Map<*, *>) {
        // Parse image info
        this.imageInfo = (map["stickerImageInfo"] as? Map<*, *>)?.let { StickerImageInfo(it) }

        // Parse text info
        this.textInfo = (map["textInfo"] as? Map<String, Any?>)?.let { TextStyle(it) }

        this.textArtInfo = (map["textArtInfo"] as? Map<String, Any?>)?.let { TextStyle(it) }

        // Parse custom properties
        val centerX = (map["centerX"] as? Number)?.toFloat()
        val centerY = (map["centerY"] as? Number)?.toFloat()
        // Both coordinates are needed; if either is missing the center falls back to the middle,
        // 0.5, 0.5.
        center = if (centerX != null && centerY != null) PointF(centerX, centerY) else PointF(0.5f, 0.5f)

        rotation = (map["rotation"] as? Number)?.toDouble() ?: 0.0

        this.opacity = (map["opacity"] as? Number)?.toDouble() ?: 1.0

        this.flipped = map["isFlipped"] as? Boolean ?: false

        val targetWidth = (map["targetWidth"] as? Number)?.toFloat()
        val targetHeight = (map["targetHeight"] as? Number)?.toFloat()
        // As with center, a single missing dimension discards the other and the 720x1280 default
        // is used.
        targetSize = if (targetWidth != null && targetHeight != null) SizeF(
            targetWidth,
            targetHeight
        ) else SizeF(720f, 1280f)
    }

    val hasImageInfo: Boolean
        get() = imageInfo != null

    val hasTextArtInfo: Boolean
        get() = textArtInfo != null

    /**
     * Estimates the size of the sticker, scaled from the preview size to the target size.
     */
    fun estimateSize(previewSize: PreviewSize): SizeF {
        // Ratio of target to preview width, e.g. target 720 and preview 360 give 2.0.
        val scale = this.targetSize.width / previewSize.width

        if (this.hasImageInfo) {
            // Both sides scale from the preview's shorter side: preview 360x640, renderWidth 0.5
            // and scale 2.0 give 360 * 0.5 * 2 = 360.
            val size = SizeF(
                (min(previewSize.width.toDouble(), previewSize.height.toDouble()) * (imageInfo?.renderWidth ?: 1.0)).toFloat() * scale,
                (min(previewSize.width.toDouble(), previewSize.height.toDouble()) * (imageInfo?.renderHeight ?: 1.0)).toFloat() * scale
            )

            Logger.d("StickerInfo", "previewSize:(${previewSize.width}x${previewSize.height}), estimateSize:(${size.width}x${size.height})")

            return size
        } else if (this.hasTextArtInfo) {
            val drawText = MediaTitle()
            val textArtInfo = this.textArtInfo!!
            // Set title text
            drawText.setTitle(TextLayout.buildTitle(textArtInfo.text, textArtInfo, previewSize))
            drawText.setFontAndSize(
                textArtInfo.fontName,
                textArtInfo.fontSize.toFloat(),
                previewSize.width,
                previewSize.height
            )

            // Find the font by name
            val fontList: List<FontRegistry.FontInfo> = FontRegistry.enumerateFonts()
            var font: FontRegistry.FontInfo? = null
            // Takes the first font whose name matches fontName exactly; getDefault supplies one
            // otherwise.
            for (fontInfo in fontList) {
                if (fontInfo.name == textArtInfo.fontName) {
                    font = fontInfo
                    break
                }
            }

            // Use default font
            if (font == null) {
                font = FontRegistry.getDefault()
            }
            drawText.setFontColorsAndStyle(
                textArtInfo.foregroundColor.toArgb(),
                textArtInfo.foregroundColor.toArgb(),
                1,
                0,
                font!!.typeface,
                0
            )
            // Set alignment mode
            drawText.setTextAlignment(textArtInfo.alignment)
            // Set text border
            drawText.setBorderAttrs(0f, 0, 0, 1, 0)
            // Set the indent before drawing the text
            drawText.setIndent(textArtInfo.indent.toFloat())

            // Layout must run before boundingRect is read below, as the fallback sizes come from
            // it.
            drawText.layout(previewSize.width, previewSize.height)
            drawText.setWrapText(textArtInfo.underline)

            // Only feeds the fallback height; e.g. indent 0.01 with target width 720 adds 21.6.
            val extraPadding = textArtInfo.indent * this.targetSize.width * 3
            val measuredWidth: Float? = TextLayout.measureWidth(textArtInfo, previewSize)
            val measuredHeight: Float? = TextLayout.measureHeight(textArtInfo, previewSize)
            // The measured width is skipped when fitTextSize is set, so the laid-out bounds
            // decide.
            val finalWidth: Float = if (!textArtInfo.fitTextSize && measuredWidth != null) measuredWidth else drawText.boundingRect.width().toFloat()
            // Height ignores fitTextSize and uses the bounding height plus padding only when no
            // measurement exists.
            val finalHeight: Float = if (measuredHeight != null) measuredHeight else (drawText.boundingRect.height() + extraPadding).toFloat()

            val size = SizeF(
                finalWidth * scale,
                finalHeight * scale
            )
            drawText.release()
            Logger.d("StickerInfo", "previewSize:(${previewSize.width}x${previewSize.height}), estimateSize:(${size.width}x${size.height})")

            return size
        } else {
            Logger.w("StickerInfo", "Unsupported type")
            return SizeF(0f, 0f)
        }
    }

    companion object
}
