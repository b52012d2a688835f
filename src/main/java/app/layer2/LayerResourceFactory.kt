/*
 * Builds the GPU render resources for one layer plan from a set of clip specs, on the main preview
 * EGL context. createLayerResources cleans the specs, gets slots from ResourceAllocator and takes
 * ready Venus owners from a ClipLifecycleRegistry. For each clip it then either builds one shared
 * bundle for all NON_VENUS clips of a slot through createSharedLayers or a dedicated bundle
 * through createLayer, and collects the bindings into a LayerResourcePlan. Each builder frees its
 * half-built pieces through releasePartialResources before rethrowing, and the outer method then
 * releases the bundles already finished. Unclaimed lifecycle owners are closed and the main
 * PixelBuffer is made current again whether the build succeeds or fails.
 */
package app.layer2

import android.util.Log
import app.filter.FilterGraph
import app.media3.FilterPipeline
import app.playback.RenderTarget
import com.torletro.cesar.glrenderer.RenderPipeline
import com.torletro.clgpuimage.PixelBuffer
import com.torletro.clgpuimage.Rotation
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext

object LayerResourceFactory {
    /**
     * Input description of one clip; only clips with a non-blank clipId and a category other than
     * NONE are built.
     */
    data class LayerSpec(
        val clipId: String,
        val beginUs: Long,
        val endUs: Long,
        val category: RenderCategory,
        val adjustment: LayerAdjustmentSettings,
        val isStillImage: Boolean
    )

    /**
     * Throws IllegalArgumentException for a zero size, an empty cleaned spec set or a missing slot
     * or owner, and CancellationException when isCancelled turns true between clips. With
     * deferVenus, Venus owners are not taken from the registry up front; each Venus layer gets a
     * DeferredValue that creates its LayerVenusClip when first resolved.
     */
    fun createLayerResources(
        planId: Long,
        layerSpecs: Collection<LayerSpec>,
        width: Int,
        height: Int,
        mainPixelBuffer: PixelBuffer,
        venusPreview: Boolean,
        prepareVenus: Boolean = false,
        deferVenus: Boolean = false,
        isCancelled: () -> Boolean = { false }
    ): LayerResourcePlan {
        require(width > 0 && height > 0) { "Layer output size must be positive." }
        // Example: specs a(NON_VENUS), blank id, b(NONE), a again give a map holding only the
        // first a; distinctBy keeps the first occurrence, so a later duplicate's settings are
        // dropped.
        val specs = layerSpecs.filter { it.clipId.isNotBlank() }
            .filterNot { it.category == RenderCategory.NONE }
            .distinctBy { it.clipId }
            .associateBy { it.clipId }
        require(specs.isNotEmpty()) { "A layer plan requires at least one visual clip." }

        // Every cleaned spec is sent to the allocator, Venus and non-Venus alike, and the same
        // list feeds the pool accounting log below.
        val allocationRequests = specs.values.map {
            LayerRenderAllocationRequest(
                clipId = it.clipId,
                beginUs = it.beginUs,
                endUs = it.endUs,
                category = it.category
            )
        }
        val allocation = ResourceAllocator.allocate(allocationRequests)
        // Only Venus clips are registered, and none when deferVenus is set, because deferred clips
        // create their owners lazily instead.
        val lifecycle = ClipLifecycleRegistry.create(
            clipIds = specs.values.filter { it.category == RenderCategory.VENUS && !deferVenus }.map { it.clipId },
            venus = venusPreview,
            diagnosticsTag = VenusInstanceHandler,
            isCancelled = isCancelled
        )
        val bundles = mutableListOf<LayerClipOwner>()
        val bindings = mutableListOf<LayerResourceBinding>()
        // Ordered set of slots already built, so a slot shared by several clips yields one bundle.
        val consumedSlots = linkedSetOf<LayerRenderResourceSlot>()
        try {
            // The main buffer is made current so its context can be read and passed to every layer
            // PixelBuffer and Venus initialize call.
            mainPixelBuffer.makeCurrent()
            val eglContext = (EGLContext.getEGL() as EGL10).eglGetCurrentContext()
            check(eglContext != EGL10.EGL_NO_CONTEXT) {
                "The main preview EGL context is not current."
            }
            for (spec in specs.values) {
                // Checked once per clip before any resource for it is made; an in-flight clip is
                // not interrupted.
                if (isCancelled()) {
                    throw CancellationException(
                        "Layer resource construction was cancelled for ${spec.clipId}."
                    )
                }
                if (spec.category == RenderCategory.NON_VENUS) {
                    val slot = allocation.findSlotForClip(spec.clipId)
                        ?: throw IllegalArgumentException("Required value was null.")
                    // All clips of a shared slot are built together on the slot's first clip.
                    if (!consumedSlots.add(slot)) continue
                    // Example: clips a and b share slot 0. a builds both bindings in one bundle,
                    // and when b comes, consumedSlots.add returns false and it is skipped.
                    val slotSpecs = allocation.clipIdsForSlot(slot)
                        .map { specs[it] ?: throw IllegalArgumentException("Required value was null.") }
                    val shared = createSharedLayers(
                        identity = LayerRenderResourceIdentity("non-venus-slot-${slot.index}", planId),
                        layerSpecs = slotSpecs,
                        width = width,
                        height = height,
                        context = eglContext
                    )
                    bundles += shared.first
                    bindings += shared.second
                    continue
                }
                // remove takes the owner out of the registry before the finally block calls
                // closeAll on it. From here createLayer is responsible for it and releases it if
                // the layer build fails.
                val venus = if (spec.category == RenderCategory.VENUS && !deferVenus) {
                    lifecycle.remove(spec.clipId)
                        ?: throw IllegalArgumentException(
                            "Missing ready Venus lifecycle owner for ${spec.clipId}."
                        )
                } else null
                // The slot may be null here; it only feeds adjustmentRef, which is kept just for
                // Venus clips that have a slot.
                val slot = allocation.findSlotForClip(spec.clipId)
                val bundle = createLayer(
                    identity = LayerRenderResourceIdentity(spec.clipId, planId),
                    adjustment = spec.adjustment,
                    stillImage = spec.isStillImage,
                    width = width,
                    height = height,
                    context = eglContext,
                    adjustmentRef = slot?.let { VenusAdjustmentRef(it) }
                        .takeIf { spec.category == RenderCategory.VENUS },
                    venusOwner = venus,
                    prepareVenus = prepareVenus,
                    lazyVenus = if (deferVenus && spec.category == RenderCategory.VENUS) {
                        DeferredValue {
                            LayerVenusClip.create(spec.clipId, venusPreview, VenusInstanceHandler)
                        }
                    } else null
                )
                bundles += bundle
                // Throws if the bundle has no render object, which sends already built bundles to
                // the catch block for release.
                bindings += LayerResourceBinding(spec.clipId, bundle, requireNotNull(bundle.renderObject()))
            }
            // Logged only after every clip succeeded; layerCount counts bundles, so a shared slot
            // counts once.
            LayerRenderPoolAccounting.create(
                allCases = allocationRequests,
                allocation = allocation,
                outputWidth = width,
                outputHeight = height,
                layerCount = bundles.size
            ).run { Log.d("LayerResourceFactory", "[plan:$planId] $this") }
            return LayerResourcePlan.create(planId, bindings)
        } catch (error: Throwable) {
            // Builders clean up their own partial resources before throwing, so only completed
            // bundles are released here.
            LayerRenderResourceReleaser.releaseBundles(bundles.mapNotNull { it.renderPass })
            throw error
        } finally {
            // Runs on success and failure; errors here are logged, not thrown, so they never
            // replace the result or the original exception.
            runCatching { lifecycle.closeAll() }.exceptionOrNull()
                ?.let { android.util.Log.e("LayerResourceFactory", "Unclaimed Venus lifecycle release failed", it) }
            // Restores the main buffer as current because releasePartialResources makes a layer
            // buffer current during cleanup.
            runCatching { mainPixelBuffer.makeCurrent() }.exceptionOrNull()
                ?.let { android.util.Log.e("LayerResourceFactory", "Main PixelBuffer context restore failed", it) }
        }
    }

    /**
     * Builds one renderer, PixelBuffer and copy target shared by all given NON_VENUS clips, each
     * clip getting its own FilterPipeline and adjustment holder. The bundle's render object is the
     * first clip's pipeline.
     */
    fun createSharedLayers(
        identity: LayerRenderResourceIdentity,
        layerSpecs: List<LayerSpec>,
        width: Int,
        height: Int,
        context: EGLContext
    ): Pair<LayerClipOwner, List<LayerResourceBinding>> {
        require(layerSpecs.isNotEmpty())
        require(layerSpecs.all { it.category == RenderCategory.NON_VENUS })
        var filterGraph: FilterGraph? = null
        var renderer: RenderPipeline? = null
        var pixelBuffer: PixelBuffer? = null
        var copyFrameBuffer: RenderTarget? = null
        try {
            filterGraph = FilterGraph().apply { setSize(width, height) }
            renderer = RenderPipeline(filterGraph).apply {
                setRotationAndFlip(Rotation.NORMAL, false, false)
            }
            pixelBuffer = PixelBuffer(width, height, context).apply { bindRenderer(renderer) }
            copyFrameBuffer = RenderTarget(width, height)
            // Local builder so each pipeline's completion callback captures its own spec and
            // adjustment reference.
            fun prepare(spec: LayerSpec): Triple<String, FilterPipeline, AtomicReference<LayerAdjustmentSettings>> {
                // The binding callback below writes new settings here; the AtomicReference lets
                // the render callback read the latest value.
                val adjustment = AtomicReference(spec.adjustment)
                val pipeline = FilterPipeline.Builder()
                    .setFilterGraph(pixelBuffer)
                    .setGpuRenderer(renderer)
                    .setTarget(copyFrameBuffer)
                    .setEnabled(true)
                    .setOnComplete {
                        // Each clip re-applies its own flip and latest adjustment on the shared renderer.
                        renderer.setRotationAndFlip(Rotation.NORMAL, false, spec.isStillImage)
                        // Because the filter graph is shared, each clip must re-apply its own
                        // settings before rendering, or it would use the previous clip's
                        // adjustment.
                        adjustment.get().applyTo(filterGraph)
                    }
                    .build()
                return Triple(spec.clipId, pipeline, adjustment)
            }
            val prepared = layerSpecs.map(::prepare)
            val bundle = LayerClipOwner(
                identity = identity,
                renderPass = LayerRenderPass(
                    renderObject = prepared.first().second,
                    copyFrameBuffer = copyFrameBuffer,
                    sourceTarget = filterGraph,
                    layerIndex = width,
                    sampleCount = height
                )
            )
            // Every binding points at the same bundle but carries its own pipeline and setter for
            // its adjustment.
            return bundle to prepared.map { (clipId, pipeline, config) ->
                LayerResourceBinding(clipId, bundle, pipeline) { config.set(it) }
            }
        } catch (error: Throwable) {
            // No Venus pipeline or owner exists for shared slots, so those arguments are null.
            releasePartialResources(renderer, pixelBuffer, copyFrameBuffer, null, null)
            throw error
        }
    }

    /**
     * Builds a dedicated renderer, PixelBuffer and copy target for one clip. A ready Venus owner
     * gets a pipeline at once; a deferred one gets a lazy pipeline factory. On failure the passed
     * Venus owner is released too.
     */
    fun createLayer(
        identity: LayerRenderResourceIdentity,
        adjustment: LayerAdjustmentSettings,
        stillImage: Boolean,
        width: Int,
        height: Int,
        context: EGLContext,
        adjustmentRef: VenusAdjustmentRef?,
        venusOwner: LayerVenusClip?,
        prepareVenus: Boolean,
        lazyVenus: DeferredValue<LayerVenusClip>?
    ): LayerClipOwner {
        var filterGraph: FilterGraph? = null
        var renderer: RenderPipeline? = null
        var pixelBuffer: PixelBuffer? = null
        var copyFrameBuffer: RenderTarget? = null
        var venusPipeline: LayerVenusPipeline? = null
        try {
            // Adjustment is applied once at build time; unlike shared layers there is no per-frame
            // reapply.
            filterGraph = FilterGraph().apply { setSize(width, height); adjustment.applyTo(this) }
            renderer = RenderPipeline(filterGraph).apply {
                setRotationAndFlip(Rotation.NORMAL, false, stillImage)
            }
            pixelBuffer = PixelBuffer(width, height, context).apply { bindRenderer(renderer) }
            copyFrameBuffer = RenderTarget(width, height)
            venusOwner?.let {
                // Guards against an owner handed to the wrong layer; identity.ownerId is the
                // clipId for non-shared layers.
                check(it.clipId == identity.ownerId) {
                    "Venus owner does not belong to ${identity.ownerId}."
                }
                val owner = requireNotNull(it.owner) {
                    "Venus owner for ${identity.ownerId} is not ready."
                }
                val pipeline = LayerVenusPipeline.create(
                    id = identity.ownerId,
                    lifecycle = owner,
                    width = width,
                    height = height,
                    stillImage = stillImage
                )
                venusPipeline = pipeline
                // Without prepareVenus the pipeline is created but not initialized here.
                if (prepareVenus) pipeline.initialize(width, height, context)
            }
            return LayerClipOwner(
                identity = identity,
                renderPass = LayerRenderPass(
                    renderObject = FilterPipeline.Builder()
                        .setFilterGraph(pixelBuffer)
                        .setGpuRenderer(renderer)
                        .setTarget(copyFrameBuffer)
                        .setEnabled(true)
                        .build(),
                    copyFrameBuffer = copyFrameBuffer,
                    sourceTarget = filterGraph,
                    layerIndex = width,
                    sampleCount = height,
                    config = adjustmentRef,
                    venusOwner = venusOwner,
                    venusPipeline = venusPipeline,
                    bindingProvider = lazyVenus,
                    // The Venus pipeline is created only once the deferred owner resolves.
                    effectProvider = lazyVenus?.let { providedVenus ->
                        DeferredValue {
                            // Resolving the deferred clip creates its LayerVenusClip;
                            // requireNotNull throws if resolve returns null or the clip has no
                            // owner.
                            val created = LayerVenusPipeline.create(
                                id = identity.ownerId,
                                lifecycle = requireNotNull(providedVenus.resolve()?.owner),
                                width = width,
                                height = height,
                                stillImage = stillImage
                            )
                            // If initialize fails, the new pipeline is released and any release
                            // error is attached as suppressed, so the initialize error is the one
                            // thrown.
                            runCatching {
                                if (prepareVenus) created.initialize(width, height, context)
                                created
                            }.getOrElse { error ->
                                runCatching { created.release() }.exceptionOrNull()?.let {
                                    error.addSuppressed(it)
                                }
                                throw error
                            }
                        }
                    }
                )
            )
        } catch (error: Throwable) {
            // venusPipeline is null unless creation got that far, so only what was built is
            // released.
            releasePartialResources(
                renderer,
                pixelBuffer,
                copyFrameBuffer,
                venusPipeline,
                venusOwner
            )
            throw error
        }
    }

    /**
     * Best-effort cleanup of a partly built layer: every step runs in its own runCatching, so one
     * failure is logged and the remaining steps still run. Nothing is thrown.
     */
    fun releasePartialResources(
        renderer: RenderPipeline?,
        pixelBuffer: PixelBuffer?,
        target: RenderTarget?,
        pipeline: LayerVenusPipeline?,
        owner: LayerVenusClip?,
        layerTargets: List<RenderTarget> = emptyList()
    ) {
        // Makes the layer's own context current first so the GL releases below act on that
        // context.
        runCatching { pixelBuffer?.makeCurrent() }.exceptionOrNull()
            ?.let { Log.e("LayerResourceFactory", "Partial PixelBuffer.makeCurrent failed", it) }
        runCatching { pipeline?.release() }.exceptionOrNull()
            ?.let { Log.e("LayerResourceFactory", "Partial Venus pipeline release failed", it) }
        // Targets are released in reverse: the extra layerTargets from last to first, then target.
        listOfNotNull(target).plus(layerTargets).asReversed().forEach {
            runCatching { it.release() }.exceptionOrNull()
                ?.let { error -> Log.e("LayerResourceFactory", "Partial CopyFrameBuffer.release failed", error) }
        }
        runCatching { renderer?.onFrameDrawn() }.exceptionOrNull()
            ?.let { Log.e("LayerResourceFactory", "Partial GPUImageRenderer.release failed", it) }
        runCatching { pixelBuffer?.destroy() }.exceptionOrNull()
            ?.let { Log.e("LayerResourceFactory", "Partial PixelBuffer.destroy failed", it) }
        // The Venus owner is released last, after the pipeline built on it.
        runCatching { owner?.release() }.exceptionOrNull()
            ?.let { Log.e("LayerResourceFactory", "Partial Venus lifecycle release failed", it) }
    }

}
