/*
 * Holds one LayerVenusClip per clip id, built all-or-nothing by create and torn down newest-first.
 * create rejects blank or repeated ids, then builds clips in the collection's order; if any build
 * throws, the clips already built are released in reverse and their cleanup errors are attached as
 * suppressed before rethrowing. remove and closeAll hold the shared lock only to detach entries
 * from the map.
 */
package app.layer2

class ClipLifecycleRegistry private constructor(
    clips: Map<String, LayerVenusClip>
) {
    private val lock = Any()
    private val clips = LinkedHashMap(clips)

    fun remove(clipId: String): LayerVenusClip? = synchronized(lock) { clips.remove(clipId) }

    fun closeAll() {
        val owned =
            synchronized(lock) {
                // Copying and clearing under the lock means a concurrent remove or a second
                // closeAll sees an empty map, while the release calls themselves run outside the
                // lock.
                clips.values.toList().asReversed().also { clips.clear() }
            }
        // Release every clip; the first failure is rethrown with later ones suppressed.
        var failure: Throwable? = null
        for (clip in owned) {
            try {
                clip.release()
            } catch (exception: Throwable) {
                if (failure == null) {
                    failure = exception
                } else {
                    failure.addSuppressed(exception)
                }
            }
        }
        if (failure != null) throw failure
    }

    companion object {
        fun create(
            clipIds: Collection<String>,
            layer2Enabled: Boolean,
            adapter: LayerVenusAdapter,
            isCancelled: () -> Boolean = { false },
            readyAwaiter: ReadyAwaiter = defaultReadyAwaiter()
        ): ClipLifecycleRegistry {
            clipIds.forEach {
                require(it.isNotBlank()) { "Venus lifecycle clip identities cannot be blank." }
            }
            // Duplicates show up as a size mismatch: ["a", "b", "a"] gives a set of 2 against a
            // size of 3.
            require(clipIds.toSet().size == clipIds.size) {
                "Venus lifecycle clip identities must be unique."
            }
            val clips = linkedMapOf<String, LayerVenusClip>()
            try {
                clipIds.forEach { clipId ->
                    clips.put(
                        clipId,
                        LayerVenusClip.create(
                            clipId,
                            layer2Enabled,
                            adapter,
                            isCancelled,
                            readyAwaiter
                        )
                    )
                }
            } catch (exception: Throwable) {
                // Reverse insertion order releases the most recently built clip first, matching
                // closeAll.
                for (clip in clips.values.toList().asReversed()) {
                    try {
                        clip.release()
                    } catch (cleanup: Throwable) {
                        exception.addSuppressed(cleanup)
                    }
                }
                throw exception
            }
            return ClipLifecycleRegistry(clips)
        }
    }
}
