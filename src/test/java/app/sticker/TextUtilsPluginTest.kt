/*
 * Robolectric tests that drive the text-utils method channel of a Flutter engine carrying the host
 * plugin and its overlay plugin. They check font registration, keyboard input modes, the used
 * rectangle of stickers and text, and the rendered text image. Each call goes through DartSide and
 * then idles the main looper so that posted replies run. canvas sets the preview size through the
 * timeline pigeon channel before the size-dependent tests, and text builds a text-art request with
 * its style pairs merged into the info map.
 */
package app.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import app.clip.TimelineApi
import app.layer2.FaceRecognizeHost
import testing.DartSide
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TextUtilsPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FaceRecognizeHost()
    private val engine = FlutterEngine(app).also {
        it.plugins.add(host)
        it.plugins.add(host.createOverlayPlugin())
    }

    /**
     * errorsAsValues makes a failed call come back as its exception value instead of being thrown.
     * The idle afterwards flushes anything the plugin posted to the main thread.
     */
    private fun call(method: String, args: Any? = null): Any? = DartSide(engine).timeout(0).errorsAsValues()
        .call("plugins.ycvbeauty/text_utils", method, args).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The pigeon message is a list of width, height and false, encoded and decoded with the
     * timeline codec. The tests pair a 360 x 640 preview with a 720 x 1280 target, which is a
     * scale of 2.
     */
    private fun canvas(width: Long, height: Long) = DartSide(engine).timeout(0).errorsAsValues().call("dev.flutter.pigeon.ycvbeauty.TimelineApi.setCanvasSize",
        TimelineApi.codec.encodeMessage(listOf(width, height, false))) { TimelineApi.codec.decodeMessage(it) }.also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Style pairs are spread into textArtInfo beside the fixed text, while the target size stays
     * 720 x 1280 for every request built here.
     */
    private fun text(vararg style: Pair<String, Any?>) = mapOf("textArtInfo" to mapOf("textString" to "Hello world", *style),
        "targetWidth" to 720.0, "targetHeight" to 1280.0)

    @Test
    fun preloadedFontIsCopiedAndRegistered() {
        // The font is expected in the registry's directory before any channel call is made.
        val copied = File(FontRegistry.fontDirectory(app), "PreloadSans.ttf")
        assertTrue(copied.length() > 0)
        assertTrue(FontRegistry.enumerateFonts().any { it.name == "PreloadSans" })
        assertEquals("PreloadSans", call("registerFont", copied.path))
        // A path with no file behind it makes registerFont answer null instead of a font name.
        assertNull(call("registerFont", File(app.filesDir, "none.ttf").path))
    }

    /**
     * Reports the same three enabled subtypes in a fixed order, whatever input method is asked
     * about: a Japanese keyboard, a Korean voice input and a Traditional Chinese keyboard.
     */
    @Implements(InputMethodManager::class)
    class Keyboards : ShadowInputMethodManager() {
        @Implementation
        protected fun getEnabledInputMethodSubtypeList(imi: InputMethodInfo?, implicit: Boolean): List<InputMethodSubtype> =
            listOf("ja-JP" to "keyboard", "ko-KR" to "voice", "zh-Hant" to "keyboard").map {
                InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag(it.first).setSubtypeMode(it.second).build()
            }
    }

    @Test
    @Config(shadows = [Keyboards::class])
    fun keyboardModesFollowEnabledKeyboardSubtypes() {
        val imm = shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        // The shadow ignores its InputMethodInfo argument, so this entry's fields don't change the
        // subtypes it returns.
        imm.setEnabledInputMethodInfoList(listOf(InputMethodInfo("ime", "ime.Service", "ime", null)))
        // There is one mode per subtype, in the shadow's order. The two keyboard subtypes give
        // different values (0 and 1), so the mode depends on the language tag and not only on the
        // subtype mode.
        assertEquals(listOf(0, 3, 1), call("keyboardInputModes"))
    }

    @Test
    fun usedRectScalesStickersFromThePreviewToTheTarget() {
        canvas(360, 640)
        val image = mapOf("stickerImageInfo" to mapOf("renderWidth" to 0.5, "renderHeight" to 0.25),
            "targetWidth" to 720.0, "targetHeight" to 1280.0)
        // Worked example: the sticker's 0.5 and 0.25 give 360 and 180, which are both the fraction
        // times 720. So its height fraction is measured against the target width. The 0.01 is the
        // float tolerance.
        assertArrayEquals(floatArrayOf(360f, 180f), call("usedRect", image) as FloatArray, 0.01f)
        // The text's 0.5 width gives 360 = 0.5 x 720, while its 0.1 height gives 128 = 0.1 x 1280,
        // measured against the target height, unlike the sticker.
        assertArrayEquals(floatArrayOf(360f, 128f), call("usedRect", text("width" to 0.5, "height" to 0.1)) as FloatArray, 0.01f)
    }

    @Test
    fun textImageIsThePngOfTheLaidOutText() {
        canvas(360, 640)
        // Every text image uses the preloaded font, and the returned PNG bytes are decoded into a
        // Bitmap for pixel checks.
        fun image(vararg style: Pair<String, Any?>) = (call("getTextImage", text("fontName" to "PreloadSans", *style)) as ByteArray)
            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Only pixels exactly equal to the colour are counted, so anti-aliased edges in other
        // shades add nothing.
        fun pixels(image: Bitmap, color: Int) = (0 until image.width).sumOf { x -> (0 until image.height).count { y -> image.getPixel(x, y) == color } }
        // The text is drawn in its colour, and a larger font size gives a larger image.
        val red = image("foregroundColor" to "FF0000")
        val large = image("foregroundColor" to "0000FF", "fontSize" to 0.2)
        assertTrue(pixels(red, Color.RED) > 0 && pixels(red, Color.BLUE) == 0 && pixels(large, Color.BLUE) > 0)
        assertTrue(large.width > red.width && large.height > red.height)
        // A red background is requested here, yet the size check below compares it with usedRect
        // of the same text without a background.
        val image = image("backgroundMode" to 1, "backgroundColor" to "FF0000")
        // The image is the laid-out text at the preview's size; usedRect reports that box at the target's scale (2).
        val used = call("usedRect", text("fontName" to "PreloadSans")) as FloatArray
        assertArrayEquals(used, floatArrayOf(image.width * 2f, image.height * 2f), 0.01f)
        // A request that has sticker-image info and no text info yields null instead of image
        // bytes.
        assertNull(call("getTextImage", mapOf("stickerImageInfo" to mapOf<String, Any>())))
    }
}
