/*
 * Lets a caller wait for rendering and release the bundles as separate steps; repeat calls return
 * early once a step has completed.
 */
package app.layer2

/**
 * Owns bundles removed from a session's plans. The render drain is awaited
 * before the bundles are released.
 */
internal class PendingRenderBundles(
    private val bundles: List<RenderBundle>,
    private val awaitRenderDrain: () -> Unit,
    private val releaseBundles: (List<RenderBundle>) -> Unit
) {
    private val lock = Any()
    private var drained = false
    private var released = false

    fun awaitDrain() {
        synchronized(lock) {
            // An empty list needs no wait and is simply marked drained.
            if (drained || bundles.isEmpty()) {
                drained = true
                return
            }
            awaitRenderDrain()
            drained = true
        }
    }

    fun release() {
        synchronized(lock) {
            if (released) return
            if (bundles.isEmpty()) {
                drained = true
                released = true
                return
            }
            // Release waits for the drain itself when awaitDrain was never called.
            if (!drained) {
                awaitRenderDrain()
                drained = true
            }
            released = true
            releaseBundles(bundles)
        }
    }
}
