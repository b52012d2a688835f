/*
 * Serves a Flutter method channel that supplies text utilities to the Dart side. When attached, it
 * stores the application context and copies the bundled font assets into the font directory,
 * registering each font. onMethodCall dispatches four calls: registering a font file, reporting
 * enabled keyboard languages, rendering a sticker's text art as a PNG, and measuring a sticker's
 * size. Rendering and measuring need a FaceRecognizeHost given through setPlugin; until one is set
 * they reply null or an empty array.
 */
package app.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.inputmethod.InputMethodManager
import app.layer2.FaceRecognizeHost
import app.log.Logger
import app.media.timeline.MediaTitle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max

class TextUtilsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null
    /**
     * Supplies the measure context for rendering and measuring; it is only set through setPlugin.
     */
    private var plugin: FaceRecognizeHost? = null

    fun setPlugin(plugin: FaceRecognizeHost) {
        this.plugin = plugin
    }

    /**
     * Recursively copies an asset file or asset folder into outputDir under name. Every error,
     * including the folder-creation IOException, is logged and swallowed, so callers cannot tell
     * whether the copy succeeded.
     */
    private fun copyAssetFile(context: Context, path: String, name: String, outputDir: File) {
        val assetManager = context.assets
        val outputFile = File(outputDir, name)
        try {
            try {
                // This probe open throws FileNotFoundException for a folder before
                // FileOutputStream has created outputFile as a regular file, which leaves mkdirs
                // free to create the folder.
                assetManager.open(path).close()
                assetManager.open(path).use { stream ->
                    FileOutputStream(outputFile).use { out ->
                        stream.copyTo(out)
                    }
                }
            } catch (e: FileNotFoundException) {
                // path is a folder
                if (outputFile.mkdirs() || outputFile.isDirectory) {
                    // A null listing copies nothing and leaves an empty folder.
                    assetManager.list(path)?.forEach { child ->
                        copyAssetFile(context, "$path/$child", child, outputFile)
                    }
                } else {
                    throw IOException("Create folder failed. folder=$outputFile")
                }
            }
        } catch (e: Throwable) {
            Logger.d(TAG, "copy error: $e")
        }
    }

    /**
     * Replies with the mode indices of enabled keyboard subtypes, always including 0 and adding
     * each index only once.
     */
    private fun sendKeyboardInputModes(result: MethodChannel.Result) {
        val im = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Input mode indices: 0 en, 1 zh-Hant, 2 zh-Hans, 3 ja-JP, 4 ko-KR
        val supported = mutableListOf<Int>(0)
        // Null when there is no InputMethodManager; otherwise the language tags of every enabled
        // method's keyboard subtypes, deduplicated.
        val keys = im?.enabledInputMethodList?.flatMap { methodInfo ->
            im.getEnabledInputMethodSubtypeList(methodInfo, true).filter { it.mode == "keyboard" }
                .map { it.languageTag }
        }?.toSet()
        // This path replies [0] without refreshing FontRegistry.
        if (keys == null) {
            result.success(supported)
            return
        }
        // Matching is by substring and the first match wins: "en-US" gives 0, "zh-Hant-TW" gives
        // 1, and "fr-FR" gives -1, which is skipped.
        keys.forEach { lang ->
            val mode: Int = if (lang.contains("en")) {
                0
            } else if (lang.contains("zh-Hant")) {
                1
            } else if (lang.contains("zh-Hans")) {
                2
            } else if (lang.contains("ja-JP")) {
                3
            } else if (lang.contains("ko-KR")) {
                4
            } else {
                -1
            }
            if (mode >= 0 && !supported.contains(mode)) {
                supported.add(mode)
            }
        }

        FontRegistry.refresh()
        result.success(supported)
    }

    /**
     * Copies only fonts not already on disk, but registers every listed name on each attach. An
     * IOException ends the loop silently, and fonts registered before it stay registered.
     */
    private fun copyFontAssets(binding: FlutterPlugin.FlutterPluginBinding) {
        val assetsPath = binding.flutterAssets.getAssetFilePathBySubpath("assets/text_preload/fonts")
        try {
            val fontDir = FontRegistry.fontDirectory(binding.applicationContext)
            binding.applicationContext.assets.list(assetsPath)?.forEach { name ->
                val file = File(fontDir, name)
                if (!file.exists()) {
                    copyAssetFile(binding.applicationContext, "$assetsPath/$name", name, fontDir)
                }
                FontRegistry.registerFont(file.absolutePath)
            }
        } catch (e: IOException) {
        }
    }

    private fun registerFont(filePath: String, result: MethodChannel.Result) {
        result.success(FontRegistry.registerFont(filePath))
    }

    private fun measureUsedRect(text: Map<String, Any?>, result: MethodChannel.Result) {
        // Without a host, this replies an empty array rather than null.
        val plugin = this.plugin ?: return result.success(floatArrayOf())
        val sticker = StickerInfo(text)
        val size = sticker.estimateSize(plugin.measureContext())
        // The reply is a two-element array: width, then height.
        result.success(floatArrayOf(size.width, size.height))
    }

    /**
     * The sticker's text art as a PNG at the host's preview size: its background, then each glyph where the layout
     * puts it. Null without a host, text art or glyphs.
     */
    private fun sendTextImage(sticker: Map<String, Any?>, result: MethodChannel.Result) {
        val previewSize = plugin?.measureContext() ?: return result.success(null)
        val style = StickerInfo(sticker).textArtInfo ?: return result.success(null)
        // The font is matched by exact name; an unmatched name falls back to the registry's
        // default typeface.
        val font = FontRegistry.enumerateFonts().firstOrNull { it.name == style.fontName } ?: FontRegistry.getDefault()
        val title = MediaTitle().apply {
            setTitle(TextLayout.buildTitle(style.text, style, previewSize))
            setFontAndSize(style.fontName, style.fontSize.toFloat(), previewSize.width, previewSize.height)
            setFontColorsAndStyle(style.foregroundColor.toArgb(), style.foregroundColor.toArgb(), 1, 0, font.typeface, 0)
            setTextAlignment(style.alignment)
            setBorderAttrs(0f, 0, 0, 1, 0)
            setIndent(style.indent.toFloat())
            setBackgroundAttrs(style.backgroundMode, style.backgroundColor.toArgb(), style.backgroundRadius.toFloat())
            layout(previewSize.width, previewSize.height)
        }
        // The title is released before the null reply, so no native layout outlives the call.
        if (title.glyphCount <= 0) return result.success(null).also { title.release() }
        val rect = title.boundingRect
        // Bitmap.createBitmap rejects a zero dimension, so an empty 0×0 rect becomes a 1×1 bitmap.
        val image = Bitmap.createBitmap(max(rect.width(), 1), max(rect.height(), 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        title.backgroundBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        // This is the horizontal shift into bitmap coordinates. With originX 40, rect.left 30 and
        // layout bounds.left 5, the shift is 5, so a glyph at bounds.left 12 is drawn at x 17. The
        // y position is bounds.top unshifted.
        val left = title.originX - rect.left - title.textLayout.bounds.left
        for (i in 0 until title.glyphCount) {
            val bounds = title.textLayout.getCharInfo(i).bounds
            canvas.drawBitmap(title.getGlyphBitmap(i), (left + bounds.left).toFloat(), bounds.top.toFloat(), null)
        }
        // Release comes only after every glyph bitmap has been drawn.
        title.release()
        // PNG is lossless, so the quality argument of 100 has no effect.
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        result.success(png.toByteArray())
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "plugins.ycvbeauty/text_utils").apply {
            setMethodCallHandler(this@TextUtilsPlugin)
        }
        // Kept for sendKeyboardInputModes, which uses it to look up the input method service.
        context = binding.applicationContext
        // Font copying runs synchronously on the attaching thread before any call can be handled.
        copyFontAssets(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * A registerFont argument that is not a String becomes "", and a non-map argument becomes an
     * empty map, so none of these calls fails on its argument type.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG, "${call.method}")
        when (call.method) {
            "registerFont" -> registerFont(call.arguments as? String ?: "", result)
            "keyboardInputModes" -> sendKeyboardInputModes(result)
            "getTextImage" -> sendTextImage(call.arguments as? Map<String, Any?> ?: mapOf(), result)
            "usedRect" -> measureUsedRect(call.arguments as? Map<String, Any?> ?: mapOf(), result)
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "TextUtilsPlugin"
    }
}
