/*
 * Keeps a deque of RGBA-sized byte arrays so that frames can reuse memory. Eight arrays are
 * preallocated by default. Both methods are synchronized, so acquire and release can run on
 * different threads.
 */
package imageconvert

import java.util.ArrayDeque
import android.util.Log

class ImageBufferPool(
    private val width: Int,
    private val height: Int,
    initialSize: Int = 8
) {
    private val tag = "ImageBufferPool"
    private val buffers = ArrayDeque<ByteArray>(initialSize)

    init {
        repeat(initialSize) {
            val buffer = ByteArray(width * height * 4)
            buffers.add(buffer)
        }
    }

    /**
     * When the pool is empty, it logs an error and allocates a new array instead of blocking.
     */
    @Synchronized
    fun acquire(): ByteArray {
        return buffers.poll() ?: run {
            Log.e(tag, "pool is empty!")
            ByteArray(width * height * 4)
        }
    }

    /**
     * Any array passed in joins the pool, so arrays allocated when the pool was empty let it grow
     * past initialSize.
     */
    @Synchronized
    fun release(byteArray: ByteArray) {
        buffers.add(byteArray)
    }
}
