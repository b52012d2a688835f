/*
 * Tears down layer render passes on the video renderer's executor. If the caller is already on
 * that thread the work runs inline; otherwise it is submitted through TaskChain on
 * VideoRenderer.scheduler. Bundles are released from last to first. Within a bundle, every step
 * has its own try/catch, so a failing step is logged and the remaining steps still run.
 */
package app.layer2

import android.util.Log
import app.media3.VideoRenderer
import app.tasks.TaskChain
import kotlin.concurrent.withLock

/**
 * Releases layer render passes on the video renderer thread, in reverse order.
 */
internal object LayerRenderResourceReleaser {
    /**
     * On the renderer thread this returns without submitting anything. Elsewhere it submits an
     * empty task to the renderer scheduler.
     */
    fun flushPendingReleases() {
        if (VideoRenderer.onExecutorThread()) return
        val released = TaskChain.submit(::noOp)
        released.on(VideoRenderer.scheduler).start()
    }

    private fun noOp() = Unit

    fun releaseBundles(bundles: List<LayerRenderPass>) {
        if (bundles.isEmpty()) return
        // Already on the renderer thread, so the bundles are released synchronously, last bundle
        // first.
        if (VideoRenderer.onExecutorThread()) {
            bundles.asReversed().forEach(::releaseBundle)
            return
        }

        // A failure to submit or start the task is only logged, so this call then releases none of
        // the bundles.
        try {
            TaskChain.submit { releaseBundlesOnThread(bundles) }
                .on(VideoRenderer.scheduler)
                .start()
        } catch (t: Throwable) {
            Log.e(TAG, "Layer resource teardown failed", t)
        }
    }

    private fun releaseBundlesOnThread(bundles: List<LayerRenderPass>) {
        bundles.asReversed().forEach(::releaseBundle)
    }

    /**
     * The order is: make the filter graph current, release the effect, make the graph current
     * again, free the copy frame buffers, call onFrameDrawn, destroy the graph, and finally
     * release the clip binding.
     */
    private fun releaseBundle(bundle: LayerRenderPass) {
        val renderObject = bundle.renderObject
        try {
            renderObject.filterGraph?.makeCurrent()
        } catch (t: Throwable) {
            Log.e(TAG, "PixelBuffer.makeCurrent failed", t)
        }
        try {
            bundle.effect?.release()
        } catch (t: Throwable) {
            Log.e(TAG, "Venus layer pipeline release failed", t)
        }
        try {
            renderObject.filterGraph?.makeCurrent()
        } catch (t: Throwable) {
            Log.e(TAG, "Raw PixelBuffer context restore failed", t)
        }
        (listOfNotNull(bundle.copyFrameBuffer) + bundle.additionalCopyFrameBuffers)
            .distinct()
            .asReversed()
            .forEach { frameBuffer ->
                try {
                    // copyFrameBuffer and additionalCopyFrameBuffers are joined and repeats are
                    // dropped, so a buffer listed in both is released once. The buffers are freed
                    // from last to first.
                    frameBuffer.release()
                } catch (t: Throwable) {
                    Log.e(TAG, "CopyFrameBuffer.release failed", t)
                }
            }
        try {
            renderObject.gpuRenderer?.onFrameDrawn()
        } catch (t: Throwable) {
            Log.e(TAG, "GPUImageRenderer.release failed", t)
        }
        // The filter graph is destroyed only after the effect, the frame buffers and the GPU
        // renderer calls above have used it.
        try {
            renderObject.filterGraph?.destroy()
        } catch (t: Throwable) {
            Log.e(TAG, "PixelBuffer.destroy failed", t)
        }

        try {
            bundle.binding?.let { clipBinding ->
                val clip = clipBinding.getVenus()
                // With no clip, the binding is released without taking any lock.
                if (clip == null) {
                    clipBinding.release()
                } else {
                    LayerTraceLogger.logTeardown(
                        clipBinding.id,
                        clip,
                        "release-begin",
                    )
                    // The release runs under the clip's fairLock. The finally block logs
                    // "release-complete" even when release() throws; the exception then reaches
                    // the outer catch.
                    try {
                        clip.fairLock.withLock {
                            clipBinding.release()
                        }
                    } finally {
                        LayerTraceLogger.logTeardown(
                            clipBinding.id,
                            clip,
                            "release-complete",
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Venus lifecycle release failed", t)
        }
    }

    private const val TAG = "LayerRenderResource"
}
