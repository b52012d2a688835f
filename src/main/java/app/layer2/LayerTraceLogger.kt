/*
 * Writes debug trace lines under the "P3LayerTrace" tag for per-frame rendering state, memory
 * snapshots and owner teardown. Each logging method checks isEnabled first and returns at once
 * when debug logging is off for that tag, so no trace data is gathered. Frame and teardown entries
 * identify the native live object by its identity hash and by a pointer read reflectively through
 * venusField. A shared atomic counter hands out operation generations, and computeFingerprint
 * hashes adjustment toggles and profile flags into one stable int.
 */
package app.layer2

import android.opengl.EGL14
import android.os.Debug
import android.util.Log
import app.beauty.Toggleable
import app.effect2.ProfileManager
import app.media3.FilterPipeline
import beauty.BeautyFeature
import com.torletro.youcammakeup.core.c_2
import com.torletro.youcammakeup.jniproxy.CUIVenusLive
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicLong

internal object LayerTraceLogger {
    fun isEnabled(): Boolean {
        return Log.isLoggable("P3LayerTrace", Log.DEBUG)
    }

    fun logFrame(
        scope: String,
        sessionId: Long,
        operationGeneration: Long,
        clipId: String,
        presentationTimeUs: Long,
        owner: LayerClipOwner?,
        resource: FilterPipeline,
        textureId: Int?,
        surface: String,
    ) {
        // Returning before reading the render target or the EGL context means a frame costs
        // nothing extra when tracing is off.
        if (!isEnabled()) {
            return
        }
        val target = resource.target?.current
        val venusLive = owner?.venusLive
        // The EGL context is the one current on the calling thread. When none is bound it is
        // logged as "none" instead of an identity hash.
        val currentContext = EGL14.eglGetCurrentContext()
        // slotId prefers the adjustment slot index. Otherwise it uses the ownerId, but only if
        // that starts with "non-venus-slot-", and it is null for any other owner.
        // outputViewportValid is true only when a target exists and its texture id is positive.
        Log.d(
            "P3LayerTrace",
            LayerRenderTraceRecord(
                scope = scope,
                sessionId = sessionId,
                action = "frame",
                operationGeneration = operationGeneration,
                planGeneration = owner?.layerId?.planGeneration,
                clipId = clipId,
                presentationTimeUs = presentationTimeUs,
                ownerId = owner?.layerId?.ownerId,
                slotId = owner?.venusAdjustment?.slot?.index?.toString()
                    ?: owner?.layerId?.ownerId?.takeIf { it.startsWith("non-venus-slot-") },
                venusJavaToken = venusLive?.let { System.identityHashCode(it).toString(16) },
                venusPointer = venusLive?.let(::describeVenusPointer),
                filterInputTextureId = textureId,
                outputTextureId = target?.textureId,
                outputViewportValid = target != null && target.textureId > 0,
                waylandSurfaceState = surface,
                eglContextToken = if (currentContext == EGL14.EGL_NO_CONTEXT) {
                    "none"
                } else {
                    System.identityHashCode(currentContext).toString(16)
                },
                thread = Thread.currentThread().name,
            ).describe(),
        )
    }

    fun logMemory(
        scope: String,
        sessionId: Long,
        event: String,
        operationGeneration: Long,
        footprint: LayerRenderResourceFootprint,
        reason: String,
    ) {
        if (!isEnabled()) {
            return
        }
        // Debug.getMemoryInfo fills the object in place, and its PSS fields are in kilobytes. This
        // query only happens after the enabled check.
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        val runtime = Runtime.getRuntime()
        Log.d(
            "P3LayerTrace",
            buildString {
                append("scope=").append(scope)
                append(" session=").append(sessionId)
                append(" event=").append(event)
                append(" opGen=").append(operationGeneration)
                append(" reason=").append(reason)
                append(" owners=").append(footprint.ownerCount)
                append(" venusOwners=").append(footprint.venusOwnerCount)
                append(" outputTargets=").append(footprint.outputTargetCount)
                append(" knownOutputBytes=").append(footprint.knownOutputBytes)
                // Used Java heap is total minus free, divided down to kilobytes with integer
                // truncation. For example, 64 MiB total and 16 MiB free gives 50331648 / 1024 =
                // 49152.
                append(" javaUsedKb=").append((runtime.totalMemory() - runtime.freeMemory()) / 1024L)
                append(" nativeUsedKb=").append(Debug.getNativeHeapAllocatedSize() / 1024L)
                append(" dalvikPssKb=").append(memoryInfo.dalvikPss)
                append(" nativePssKb=").append(memoryInfo.nativePss)
                append(" totalPssKb=").append(memoryInfo.totalPss)
                append(" thread=").append(Thread.currentThread().name)
            },
        )
    }

    /**
     * The counter starts at 0, so the first generation is 1. The atomic increment gives each
     * concurrent caller a distinct value.
     */
    fun nextOpGeneration(): Long {
        return opGenerationCounter.incrementAndGet()
    }

    internal fun describeVenusPointer(live: c_2): String {
        // A missing field, a failed read or a null result all produce "unavailable". Otherwise the
        // long value is written in hexadecimal.
        return runCatching { venusField?.getLong(live)?.toString(16) }.getOrNull() ?: "unavailable"
    }

    // Combines the enabled adjustments and profile flags into a stable hash.
    fun computeFingerprint(
        capAdj: MutableMap<BeautyFeature, ArrayList<app.beauty.Toggleable>>?,
        profile: ProfileManager.ProfileState,
    ): Int {
        // Entries are sorted by feature name, so the map's iteration order does not change the
        // hash. Toggles are hashed in list order, so reordering them does change it. A null map
        // and an empty map give the same result. Int overflow simply wraps around.
        var result = 1
        if (capAdj != null) {
            for ((feature, toggles) in capAdj.entries.sortedBy { (feature, _) -> feature.name }) {
                result = 31 * result + feature.name.hashCode()
                for (toggle in toggles) {
                    result = 31 * result + toggle.javaClass.name.hashCode()
                    result = 31 * result + toggle.enabled.hashCode()
                }
            }
        }
        // The five profile flags are mixed in a fixed order after the adjustments, so swapping two
        // flag values yields a different hash.
        result = 31 * result + profile.isSpeechEnabled().hashCode()
        result = 31 * result + profile.isStickerEnabled().hashCode()
        result = 31 * result + profile.isTextArtEnabled().hashCode()
        result = 31 * result + profile.isLocked().hashCode()
        result = 31 * result + profile.isReady().hashCode()
        return result
    }

    internal fun logTeardown(clipId: String, venusLive: c_2?, event: String) {
        if (!isEnabled()) {
            return
        }
        // A null venusLive prints "none" for both the token and the pointer fields.
        Log.d(
            "P3LayerTrace",
            "scope=venus event=$event reason=owner-bundle-teardown clip=$clipId venusJavaToken=${venusLive?.let { System.identityHashCode(it).toString(16) } ?: "none"} venusPointer=${venusLive?.let(::describeVenusPointer) ?: "none"} thread=${Thread.currentThread().name}",
        )
    }

    // Native handle field of CUIVenusLive, read reflectively for trace output only.
    internal val venusField: Field? by lazy { runCatching { CUIVenusLive::class.java.getDeclaredField("a").apply { isAccessible = true } }.getOrNull() }

    private val opGenerationCounter = AtomicLong(0)
}
