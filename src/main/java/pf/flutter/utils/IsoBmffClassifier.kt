/*
 * Reads only the first box of a file or content URI and sorts it into a MediaType by its brand
 * words. classify opens the stream, and readFileType parses the header with big-endian readers
 * built on readExactly. Any exception or short read gives UNKNOWN, as does a stream whose first
 * box is not ftyp. A valid box is M4V or M4A by major brand, MP4 if mp41 or mp42 appears anywhere,
 * and OTHER_ISO_BMFF otherwise.
 */
package pf.flutter.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.io.use

object IsoBmffClassifier {
    /**
     * runCatching turns any exception from opening or reading into UNKNOWN, and use closes the
     * stream in both cases.
     */
    fun classify(context: Context, source: String): MediaType {
        return runCatching {
            openStream(context, source)?.use { it.readFileType() } ?: MediaType.UNKNOWN
        }.getOrDefault(MediaType.UNKNOWN)
    }

    fun InputStream.readFileType(): MediaType {
        val size = readUInt32() ?: return MediaType.UNKNOWN
        val boxType = readUInt32() ?: return MediaType.UNKNOWN
        if (boxType != TYPE_FTYP) {
            return MediaType.UNKNOWN
        }
        // A size of 0 means the box runs to the end of the file, and that form is rejected here.
        if (size == 0L) {
            return MediaType.UNKNOWN
        }

        val headerSize: Long
        // A size of 1 means a 64-bit size follows the type, so the header grows from 8 to 16
        // bytes.
        val fullSize = if (size == 1L) {
            val extendedSize = readUInt64() ?: return MediaType.UNKNOWN
            headerSize = TYPE_SIZE_BYTES + LARGE_SIZE_BYTES
            extendedSize
        } else {
            headerSize = TYPE_SIZE_BYTES
            size
        }

        // The box must hold at least the major brand and the minor version
        if (fullSize < headerSize + 2 * BRAND_WORD_BYTES || fullSize > MAX_FTYP_BODY_BYTES) {
            return MediaType.UNKNOWN
        }

        // Bytes left for the compatible brands list
        val payloadSize = fullSize - headerSize - 2 * BRAND_WORD_BYTES
        if (payloadSize % BRAND_WORD_BYTES != 0L) {
            return MediaType.UNKNOWN
        }

        val majorBrand = readUInt32() ?: return MediaType.UNKNOWN
        val minorVersion = readUInt32() ?: return MediaType.UNKNOWN

        var hasMp4Brand = majorBrand == BRAND_MP41 || majorBrand == BRAND_MP42
        // fullSize is capped at 1 MiB, so the count fits in an Int and the loop is bounded.
        val compatibleBrandCount = (payloadSize / BRAND_WORD_BYTES).toInt()
        for (index in 0 until compatibleBrandCount) {
            val brand = readUInt32() ?: return MediaType.UNKNOWN
            hasMp4Brand = hasMp4Brand || brand == BRAND_MP41 || brand == BRAND_MP42
        }

        return when {
            // The major brand is checked first, so an M4V or M4A major brand wins even when mp41
            // or mp42 is also listed.
            majorBrand == BRAND_M4V -> MediaType.M4V
            majorBrand == BRAND_M4A -> MediaType.M4A
            hasMp4Brand -> MediaType.MP4
            else -> MediaType.OTHER_ISO_BMFF
        }
    }

    fun openStream(context: Context, source: String): InputStream? {
        val uri = Uri.parse(source)
        // Only the content and file schemes are treated as URIs. Anything else, including a string
        // with no scheme, is opened as a raw path. A file URI with no path gives null, which
        // classify maps to UNKNOWN.
        return when (uri.scheme?.lowercase()) {
            "content" -> context.contentResolver.openInputStream(uri)
            "file" -> uri.path?.let { FileInputStream(File(it)) }
            else -> FileInputStream(File(source))
        }
    }

    /**
     * Loops because read may return fewer bytes than requested, and returns null if the stream
     * ends first.
     */
    fun InputStream.readExactly(length: Int): ByteArray? {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = read(bytes, offset, length - offset)
            if (read <= 0) {
                return null
            }
            offset += read
        }
        return bytes
    }

    fun InputStream.readUInt32(): Long? {
        val bytes = readExactly(4) ?: return null
        var value = 0L
        for (byte in bytes) {
            // Each byte is masked to 0..255 before being shifted in, so four bytes give a value
            // from 0 to 2^32-1 in a Long with no sign extension.
            value = value shl 8 or (byte.toLong() and 0xffL)
        }
        return value
    }

    fun InputStream.readUInt64(): Long? {
        val bytes = readExactly(8) ?: return null
        var value = 0L
        for (byte in bytes) {
            value = value shl 8 or (byte.toLong() and 0xffL)
        }
        // A 64-bit size with the top bit set turns negative in a Long and is treated as
        // unreadable.
        return if (value < 0L) null else value
    }

    /**
     * Packs four characters into a big-endian 32-bit word, so brand constants compare directly
     * with values from readUInt32.
     */
    private fun packBrand(a: Char, b: Char, c: Char, d: Char): Long {
        return (a.code.toLong() shl 24) or
            (b.code.toLong() shl 16) or
            (c.code.toLong() shl 8) or
            d.code.toLong()
    }

    private const val TYPE_FTYP: Long = 0x66747970L
    private const val TYPE_SIZE_BYTES: Long = 8L
    private const val LARGE_SIZE_BYTES: Long = 8L
    private const val BRAND_WORD_BYTES: Long = 4L
    private const val MAX_FTYP_BODY_BYTES: Long = 1024L * 1024L
    private val BRAND_M4V: Long = packBrand('M', '4', 'V', ' ')
    private val BRAND_M4A: Long = packBrand('M', '4', 'A', ' ')
    private val BRAND_MP41: Long = packBrand('m', 'p', '4', '1')
    private val BRAND_MP42: Long = packBrand('m', 'p', '4', '2')
}
