/*
 * Tracks, under one lock, a session counter, a per-clip acquisition count and the highest
 * generation committed for each clip. currentGeneration and snapshotGenerations turn the session
 * counter and counts into ProfileRenderGeneration values. Callers store what they committed
 * through recordGeneration and later compare against it with isStale. reset zeroes everything, so
 * every clip reads as stale until it is recorded again.
 */
package app.layer2

internal class ClipGenerationTracker {
    private val lock = Any()
    private val clipCounts = mutableMapOf<String, Long>()
    private val clipGenerations = mutableMapOf<String, ProfileRenderGeneration>()
    private var sessionGeneration = 0L

    fun reset() {
        synchronized(lock) {
            sessionGeneration = 0L
            clipCounts.clear()
            clipGenerations.clear()
        }
    }

    /**
     * Keeps the larger value of each field on its own, so an older generation that arrives late
     * never lowers what was committed: (3,5) then (4,2) stores (4,5).
     */
    fun recordGeneration(clipId: String, generation: ProfileRenderGeneration) {
        synchronized(lock) {
            val previous = clipGenerations[clipId]
            clipGenerations[clipId] = ProfileRenderGeneration(
                global = maxOf(previous?.global ?: 0L, generation.global),
                clip = maxOf(previous?.clip ?: 0L, generation.clip),
            )
        }
    }

    /**
     * Stale when nothing is committed or either field of the given generation is ahead; committed
     * (2,3) against (2,4) is stale, against (2,3) is not.
     */
    fun isStale(clipId: String, generation: ProfileRenderGeneration): Boolean =
        synchronized(lock) {
            val committed = clipGenerations[clipId]
            committed == null || committed.global < generation.global || committed.clip < generation.clip
        }

    fun acquireClips(clipIds: Collection<String>) {
        synchronized(lock) {
            // Duplicates are removed first, so an id listed twice in one call still adds only 1.
            clipIds.toSet().forEach { clipId ->
                clipCounts[clipId] = (clipCounts[clipId] ?: 0L) + 1L
            }
        }
    }

    fun bumpSession() {
        synchronized(lock) {
            sessionGeneration++
        }
    }

    fun currentGeneration(clipId: String): ProfileRenderGeneration = synchronized(lock) {
        ProfileRenderGeneration(
            global = sessionGeneration,
            clip = clipCounts[clipId] ?: 0L,
        )
    }

    /**
     * Reads the session counter and all counts inside one lock hold, so no bump or acquire can
     * land between them.
     */
    fun snapshotGenerations(clipIds: Collection<String>): ProfileSnapshot = synchronized(lock) {
        val capturedSessionGeneration = sessionGeneration
        val capturedClipGenerations = clipIds.associateWith { clipId -> clipCounts[clipId] ?: 0L }
        ProfileSnapshot(
            globalGeneration = capturedSessionGeneration,
            clipGenerations = capturedClipGenerations,
        )
    }
}
