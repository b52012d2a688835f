/*
 * Probes the device once. The first call to initDeviceCapability, under the object's lock, fills
 * the two codec flags and the memory class, and later calls return at once.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import app.context.AppContextHolder
import app.log.Logger

/**
 * What this device can take for video production: hardware AVC coding and the memory class,
 * read once from the codec list and the activity manager.
 */
object ProductionSupport {
    @Volatile
    var hasAvcEncoder = false
        private set

    @Volatile
    var hasAvcDecoder = false
        private set

    @Volatile
    var memoryClassMb = 0
        private set

    @Volatile
    private var initialized = false

    @JvmStatic
    fun initDeviceCapability(context: Context) = synchronized(this) {
        // A later context is ignored, since the values come from the first call.
        if (initialized) return
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        // True if any regular codec lists the AVC MIME type as an encoder; the next line does the
        // same for decoders.
        hasAvcEncoder = codecs.any { it.isEncoder && MediaFormat.MIMETYPE_VIDEO_AVC in it.supportedTypes }
        hasAvcDecoder = codecs.any { !it.isEncoder && MediaFormat.MIMETYPE_VIDEO_AVC in it.supportedTypes }
        memoryClassMb = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        initialized = true
        Logger.d("ProductionSupport", "avc encoder=$hasAvcEncoder decoder=$hasAvcDecoder memory=${memoryClassMb}MB")
    }

    /**
     * Uses the context held by AppContextHolder.
     */
    @JvmStatic
    fun init() = initDeviceCapability(AppContextHolder.getContext())
}
