package app.sticker

import android.content.Context
import android.graphics.Typeface
import java.io.File

/** The fonts text stickers may use: each registered font file, loaded once, named by its file name. */
object FontRegistry {
    class FontInfo(val name: String, val path: String, val typeface: Typeface)

    private val fonts = LinkedHashMap<String, FontInfo>()

    /** Where font files are kept (the preloaded fonts are copied here). */
    fun fontDirectory(context: Context): File = File(context.filesDir, "fonts").apply { mkdirs() }

    /** Loads the font file and returns its name, or null when the file is no font. */
    @Synchronized
    fun registerFont(path: String): String? {
        fonts[path]?.let { return it.name }
        val file = File(path)
        if (!file.isFile) return null
        val typeface = try {
            Typeface.createFromFile(file)
        } catch (e: RuntimeException) {
            return null
        }
        return FontInfo(file.nameWithoutExtension, path, typeface).also { fonts[path] = it }.name
    }

    /** Drops fonts whose files are gone. */
    @Synchronized
    fun refresh() {
        fonts.keys.removeAll { !File(it).isFile }
    }

    @Synchronized
    fun enumerateFonts(): List<FontInfo> = fonts.values.toList()

    fun getDefault(): FontInfo = FontInfo("default", "", Typeface.DEFAULT)
}
