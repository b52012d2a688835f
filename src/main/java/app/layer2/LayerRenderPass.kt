package app.layer2

import app.graph.FilterGraph
import app.media3.FilterPipeline
import app.playback.RenderTarget
import com.torletro.youcammakeup.core.c_2

class LayerRenderPass(
    val renderObject: FilterPipeline,
    val copyFrameBuffer: RenderTarget,
    val additionalCopyFrameBuffers: List<RenderTarget> = emptyList(),
    val sourceTarget: FilterGraph? = null,
    val venusAdjustment: VenusAdjustmentRef? = null,
    val binding: LayerVenusClip? = null,
    val effect: LayerVenusPipeline? = null,
    val sampleCount: Int = 0,
    val layerIndex: Int = 0,
    private val deferredBinding: DeferredResource<LayerVenusClip>? = null,
    private val deferredEffect: DeferredResource<LayerVenusPipeline>? = null
) {
    /** Releases the deferred effect and binding holders, if any. */
    fun release() {
        // Only deferred holders are released. The effect goes before the binding.
        deferredEffect?.release()
        deferredBinding?.release()
    }

    /**
     * This is true with only a deferred holder, even before it yields a value.
     */
    fun hasBinding(): Boolean = binding != null || deferredBinding != null

    /** The given binding, else the value of the deferred binding holder. */
    fun resolveBinding(): LayerVenusClip? = binding ?: deferredBinding?.get()

    /** The given effect, else the value of the deferred effect holder. */
    fun resolveEffect(): LayerVenusPipeline? = effect ?: deferredEffect?.get()

    /** Core resource of the given binding, else of the deferred holder's peeked binding. */
    fun peekCoreResource(): c_2? =
        (binding ?: deferredBinding?.peek())?.coreResource() as c_2?

    /** The given effect, else the deferred holder's peeked effect. */
    fun peekEffect(): LayerVenusPipeline? = effect ?: deferredEffect?.peek()
}
