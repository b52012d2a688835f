/*
 * Owns the per-clip GL resources built around one venus instance, in two phases. create eagerly
 * builds the filter, the g_2 pipeline and an unallocated RenderTarget. initialize, allowed once,
 * builds the renderer and PixelBuffer on the shared EGL context, configures the filter's
 * orientation and size, and allocates the output; if any step fails, it tears down what it built
 * and rethrows. snapshotFor bundles the resources only for the same venus instance before release.
 * release is idempotent: it clears every field first, then releases the retired objects, logging
 * failures instead of throwing.
 */
package app.layer2

import android.util.Log
import app.playback.RenderTarget
import com.torletro.cesar.glrenderer.z_2
import com.torletro.clgpuimage.CLMakeupLiveFilter
import com.torletro.clgpuimage.PixelBuffer
import com.torletro.clgpuimage.Rotation
import com.torletro.youcammakeup.core.g_2
import com.torletro.youcammakeup.core.c_2
import javax.microedition.khronos.egl.EGLContext
import app.media3.VenusLayerResources

internal class LayerVenusPipeline private constructor(
    val clipId: String,
    private var venus: c_2?,
    private var filter: CLMakeupLiveFilter?,
    private var venusPipeline: g_2?,
    private var layerOutput: RenderTarget?,
    private val portrait: Boolean
) {
    /**
     * Once true, this flag makes release a no-op, makes initialize fail and makes snapshotFor
     * return null.
     */
    private var released = false

    /**
     * The renderer and pixelBuffer stay null until initialize succeeds, so requireRenderer and
     * requirePixelBuffer throw "not ready" before then.
     */
    private var renderer: z_2? = null

    private var pixelBuffer: PixelBuffer? = null

    fun snapshotFor(venus: c_2): VenusLayerResources? {
        // The check is by identity (!==), so an equal but distinct instance yields null. Before
        // initialize, the require calls below throw instead of returning null.
        if (released || this.venus !== venus) return null
        return VenusLayerResources(
            venus,
            requireVenusPipeline(),
            requireRenderer(),
            requirePixelBuffer(),
            requireLayerOutput()
        )
    }

    fun requireRenderer(): z_2 =
        checkNotNull(renderer) { "Venus GL renderer for $clipId is not ready." }

    fun requireFilter(): CLMakeupLiveFilter =
        checkNotNull(filter) { "Venus pipeline for $clipId has been released." }

    fun requireVenusPipeline(): g_2 =
        checkNotNull(venusPipeline) { "Venus pipeline for $clipId has been released." }

    fun requireLayerOutput(): RenderTarget =
        checkNotNull(layerOutput) { "Venus pipeline for $clipId has been released." }

    fun requirePixelBuffer(): PixelBuffer =
        checkNotNull(pixelBuffer) { "Venus PixelBuffer for $clipId is not ready." }

    fun initialize(width: Int, height: Int, sharedContext: EGLContext) {
        check(!released) { "Venus pipeline for $clipId has been released." }
        // A second call fails even when the first one succeeded, because both fields are set at
        // its end.
        check(renderer == null && pixelBuffer == null) {
            "Venus GL pipeline for $clipId was initialized twice."
        }
        require(width > 0 && height > 0)
        val liveFilter = requireFilter()
        val newRenderer = z_2(liveFilter)
        // Portrait selects the 180-degree setting in all three places: ROTATION_180 here, U0(180),
        // and FOR_PORTRAIT_ORIENTATION. Landscape uses NORMAL, 0 and NONE.
        newRenderer.D(if (portrait) Rotation.ROTATION_180 else Rotation.NORMAL, false, false)
        // The PixelBuffer is declared outside the try so that the catch can release it if it was
        // constructed before the failure.
        var newPixelBuffer: PixelBuffer? = null
        try {
            newPixelBuffer = PixelBuffer(width, height, sharedContext)
            newPixelBuffer.e(newRenderer)
            check(liveFilter.g()) { "Venus GL filter for $clipId did not initialize." }
            liveFilter.U0(if (portrait) 180 else 0)
            liveFilter.m1(
                if (portrait) {
                    CLMakeupLiveFilter.f_2.FOR_PORTRAIT_ORIENTATION
                } else {
                    CLMakeupLiveFilter.f_2.NONE
                }
            )
            liveFilter.x1(width, height)
            requireLayerOutput().allocate()
        } catch (exception: Throwable) {
            // Each cleanup step runs in its own runCatching, so one failing step does not skip the
            // rest. Cleanup errors are only logged, and the original exception is the one
            // rethrown.
            runCatching { requireLayerOutput().release() }
                .onFailure { cleanup ->
                    Log.e(TAG, "Partial Venus output release failed for $clipId", cleanup)
                }
            // The filter's a() is attempted only while g() reports true, the same condition
            // release uses.
            if (liveFilter.g()) {
                runCatching { liveFilter.a() }
                    .onFailure { cleanup ->
                        Log.e(TAG, "Partial Venus filter release failed for $clipId", cleanup)
                    }
            }
            runCatching { newRenderer.w() }
                .onFailure { cleanup ->
                    Log.e(TAG, "Partial Venus renderer release failed for $clipId", cleanup)
                }
            runCatching { newPixelBuffer?.b() }
                .onFailure { cleanup ->
                    Log.e(TAG, "Partial Venus PixelBuffer release failed for $clipId", cleanup)
                }
            throw exception
        }
        // The fields are assigned only after every step succeeds, so a failed initialize leaves
        // both of them null.
        renderer = newRenderer
        pixelBuffer = newPixelBuffer
    }

    fun release() {
        if (released) return
        // Every field is nulled before any release call runs. A throwing release cannot leave live
        // references behind, and the require methods then report the pipeline as released or not
        // ready.
        released = true
        venus = null
        venusPipeline = null
        val retiredOutput = layerOutput
        layerOutput = null
        val retiredFilter = filter
        filter = null
        val retiredRenderer = renderer
        renderer = null
        val retiredPixelBuffer = pixelBuffer
        pixelBuffer = null
        // Make the PixelBuffer's context current before the GL resources below are released.
        runCatching { retiredPixelBuffer?.d() }
            .onFailure { Log.e(TAG, "Venus PixelBuffer.makeCurrent failed for $clipId", it) }
        // After the context switch, release runs in this order: output, filter, renderer, and
        // finally the PixelBuffer whose context was made current.
        runCatching { retiredOutput?.release() }
            .onFailure { Log.e(TAG, "Venus layer output release failed for $clipId", it) }
        if (retiredFilter?.g() == true) {
            runCatching { retiredFilter.a() }
                .onFailure {
                    Log.e(TAG, "Venus layer filter release failed for $clipId", it)
                }
        }
        runCatching { retiredRenderer?.w() }
            .onFailure { Log.e(TAG, "Venus layer renderer release failed for $clipId", it) }
        runCatching { retiredPixelBuffer?.b() }
            .onFailure { Log.e(TAG, "Venus layer PixelBuffer release failed for $clipId", it) }
    }

    companion object {
        private const val TAG = "LayerVenusPipeline"

        fun create(
            clipId: String,
            venus: c_2,
            width: Int,
            height: Int,
            portrait: Boolean
        ): LayerVenusPipeline {
            require(clipId.isNotBlank())
            require(width > 0 && height > 0)
            // No GL objects are created here. The RenderTarget is only sized, and its allocate
            // call happens in initialize.
            val filter = VenusFilterFactory.createFilter()
            return LayerVenusPipeline(
                clipId = clipId,
                venus = venus,
                filter = filter,
                venusPipeline = g_2(venus, filter),
                layerOutput = RenderTarget(width, height),
                portrait = portrait
            )
        }
    }
}
