/*
 * Calls the pf_flutter_utils channels of an engine with every generated plugin registered, and
 * checks page size, storage space, launch arguments and ISO BMFF classification. Launch arguments
 * come from a MainActivity intent whose args and env extras hold JSON or plain text.
 * Classification reads files that box writes to a temporary folder: a box header, then the brand
 * bytes, then zero padding.
 */
package pf.flutter.utils

import android.content.Intent
import com.renvivel.ycvbeauty.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.abs
import testing.DartSide

@RunWith(RobolectricTestRunner::class)
class FlutterUtilsPluginTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * GeneratedPluginRegistrant adds all of the app's generated plugins, so these channels get
     * answers as they would in the app.
     */
    private fun engine() = FlutterEngine(RuntimeEnvironment.getApplication())
        .also { GeneratedPluginRegistrant.registerWith(it) }

    private fun launchArgs(vararg extras: Pair<String, Any>): Any? {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Only Int and String extras are supported; any other value fails the String cast.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()
        return DartSide(activity.flutterEngine!!).call("plugins.pf_flutter_utils/launch_args", "getLaunchArgs", null)
    }

    @Test
    fun pageSizeIsThePowerOfTwoSysconfGives() {
        val engine = engine()
        val size = DartSide(engine).call("plugins.pf_flutter_utils/env_utils", "getAndroidPageSize", null) as Long
        // size and (size - 1) is zero only for a power of two: 4096 and 4095 share no bits.
        // getPageSize has no handler and replies not implemented.
        assertTrue(size >= 4096 && size and (size - 1) == 0L)
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide(engine).call("plugins.pf_flutter_utils/env_utils", "getPageSize", null))
    }

    @Test
    fun storageSpaceIsAvailableAndTotalBytesOfDataPartition() {
        val data = RuntimeEnvironment.getApplication().dataDir
        val engine = engine()
        val total = DartSide(engine).call("plugins.pf_flutter_utils/storage_space", "getTotalSpace", null) as Long
        val free = DartSide(engine).call("plugins.pf_flutter_utils/storage_space", "getFreeSpace", null) as Long
        // The total may differ from the data directory's own figure by less than 4096 bytes, and
        // free space must be positive and no more than the total.
        assertTrue(abs(data.totalSpace - total) < 4096)
        assertTrue(free in 1..total)
    }

    @Test
    fun launchArgsFlattenArgsEnvAndExtras() {
        val args = launchArgs(
            "args" to """["debug","trace"]""", "env" to """{"MODE":"dev"}""",
            "PROXY_PACKAGE" to "com.example.proxy", "count" to 3,
        )
        // Each array element becomes a key with value true, env entries are copied over, count
        // becomes the text 3, and PROXY_PACKAGE is left out.
        assertEquals(mapOf("debug" to "true", "trace" to "true", "MODE" to "dev", "count" to "3"), args)
    }

    @Test
    fun launchArgsFallBackWhenJsonIsBroken() {
        // Broken JSON in args still yields the bare words x and y, and env text that is not JSON
        // is kept whole under the key env.
        val args = launchArgs("args" to """[x, "y" """, "env" to "MODE=dev")
        assertEquals(mapOf("x" to "true", "y" to "true", "env" to "MODE=dev"), args)
    }

    private fun box(type: String, vararg brands: String, largeSize: Boolean = false): File {
        val body = brands.joinToString("").toByteArray(Charsets.US_ASCII)
        // A 32-bit size of 1 means a 64-bit size follows the type, so the header grows from 8 to
        // 16 bytes. Three 4-byte brands give a size of 8 + 12 = 20, or 16 + 12 = 28.
        val header = if (largeSize) 16 else 8
        val out = java.io.ByteArrayOutputStream()
        val data = java.io.DataOutputStream(out)
        if (largeSize) { data.writeInt(1); data.writeBytes(type); data.writeLong((header + body.size).toLong()) }
        else { data.writeInt(header + body.size); data.writeBytes(type) }
        data.write(body)
        // 32 zero bytes follow the box, so the file is longer than its size field says.
        data.write(ByteArray(32))
        return tmp.newFile().apply { writeBytes(out.toByteArray()) }
    }

    @Test
    fun classifySourceReadsTheFtypBox() {
        val engine = engine()
        fun classify(source: Any?) =
            DartSide(engine).call("plugins.pf_flutter_utils/iso_bmff", "classifySource", mapOf("source" to source))
        // 24-byte box: major brand, minor version, two compatible brands
        assertEquals("mp4", classify(box("ftyp", "isom", "\u0000\u0000\u0002\u0000", "isom", "mp42").path))
        assertEquals("m4a", classify("file://" + box("ftyp", "M4A ", "\u0000\u0000\u0000\u0000", "isom").path))
        assertEquals("m4v", classify(box("ftyp", "M4V ", "\u0000\u0000\u0000\u0001", "mp42", largeSize = true).path))
        assertEquals("otherIsoBmff", classify(box("ftyp", "qt  ", "\u0000\u0000\u0000\u0000").path))
        // a brand cut in half, a box that is not ftyp, a missing file, no source
        assertEquals("unknown", classify(box("ftyp", "mp42", "\u0000\u0000\u0000\u0000", "is").path))
        assertEquals("unknown", classify(box("moov", "mp42", "\u0000\u0000\u0000\u0000").path))
        assertEquals("unknown", classify(File(tmp.root, "missing.mp4").path))
        assertEquals("unknown", classify(null))
        // Only classifySource is handled on this channel; classify replies not implemented.
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide(engine).call("plugins.pf_flutter_utils/iso_bmff", "classify", null))
    }
}
