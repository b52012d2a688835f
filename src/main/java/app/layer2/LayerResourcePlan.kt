/*
 * Holds an immutable map from clip id to LayerResourceBinding for one generation and serves it as
 * a ClipProfileProvider, which looks up a FilterPipeline by clip id. A plan starts from create and
 * is then shrunk with withoutClip or merged into a newer generation by withReplacedClips or
 * withRetiredClips. Derived plans relax the owner check so owners from lower generations may stay.
 * candidateClipIds is a subset of the bound clips and answers containsClipId. Every invariant is
 * checked in init, which throws IllegalArgumentException.
 */
package app.layer2

import app.media3.FilterPipeline

/**
 * Immutable catalog of clip render bindings for one plan [generation].
 *
 * Every owner must belong to [generation]; a plan derived from an earlier
 * plan may also retain owners from older generations. Each clip identity
 * appears at most once.
 */
internal class LayerResourcePlan private constructor(
    val generation: Long,
    bindings: Collection<LayerResourceBinding>,
    private val candidateClipIds: Set<String> = bindings.mapTo(linkedSetOf()) { it.clipId },
    private val allowNewerOwners: Boolean = false,
) : ClipProfileProvider {
    // Bindings that share a clip id collapse into one entry here; init detects this by comparing
    // sizes.
    private val clipsById = bindings.associateBy { it.clipId }
    // One owner may hold several bindings, so owners are deduplicated in order of first
    // appearance.
    private val owners = bindings.map { it.owner }.distinct()

    init {
        require(generation >= 0) {
            "A layer resource plan generation cannot be negative."
        }
        // For example, bindings for clips "a", "a" and "b" give a map of size 2 against 3
        // bindings, so construction fails.
        require(clipsById.size == bindings.size) {
            "A layer resource plan cannot contain duplicate clip identities."
        }
        // For a plan of generation 5, an owner of generation 5 always passes. An owner of
        // generation 3 passes only when allowNewerOwners is set, and an owner of generation 6
        // never passes.
        owners.forEach { owner ->
            val ownerGeneration = owner.stamp.generation
            require(
                ownerGeneration == generation ||
                    (allowNewerOwners && ownerGeneration < generation)
            ) {
                "Every layer resource owner must belong to the published plan generation."
            }
        }
        // Candidate ids must all be bound in this plan.
        require(candidateClipIds.all { it in clipsById }) {
            "Only clips in the plan may publish its candidate generation."
        }
    }

    // False for a plan with no bindings.
    override fun isEnabled(): Boolean = owners.any(LayerClipOwner::isActive)

    // The timestamp is ignored. The result is null when the clip is unbound or its binding
    // resolves to no render object.
    override fun getProfile(clipProfileId: String, timestamp: Long): FilterPipeline? =
        clipsById[clipProfileId]?.resolveRenderObject()

    // Counts the entries whose binding's apply returns true. Ids that are not bound in the plan
    // add nothing.
    fun countMatchingSettings(settingsByClipId: Map<String, LayerAdjustmentSettings>): Int {
        if (settingsByClipId.isEmpty()) return 0
        return settingsByClipId.count { (clipId, settings) ->
            clipsById[clipId]?.apply(settings) == true
        }
    }

    /** Clip identities bound in this plan. */
    fun getClipIds(): Set<String> = clipsById.keys

    fun hasAnyOwnerFlag(): Boolean = owners.map(LayerClipOwner::isFlagged).any { it }

    // Returns false when the clip is unbound. Otherwise reflects whether the owner is active.
    fun isClipOwnerActive(clipId: String): Boolean {
        val owner = clipsById[clipId]?.owner
        return owner?.let(LayerClipOwner::isActive) == true
    }

    // This checks candidateClipIds, not every bound clip. Clips kept by withRetiredClips are bound
    // but answer false here.
    fun containsClipId(clipId: String): Boolean =
        clipId in candidateClipIds

    fun getOwner(clipId: String): LayerClipOwner? = clipsById[clipId]?.owner

    // The owner is returned only when the binding resolves to this very pipeline instance,
    // compared by identity.
    fun findOwnerFor(clipId: String, resource: FilterPipeline): LayerClipOwner? =
        clipsById[clipId]
            ?.takeIf { it.resolveRenderObject() === resource }
            ?.owner

    // A new set is built on each access.
    val ownerSet: Set<LayerClipOwner> get() = owners.toSet()

    fun hasAnyOwnerMarked(): Boolean = owners.map(LayerClipOwner::isMarked).any { it }

    // Returns the render passes of non-excluded owners in first-appearance order, skipping owners
    // that have none.
    fun collectBundlesExcluding(
        excluding: Set<LayerClipOwner> = emptySet(),
    ): List<LayerRenderPass> {
        return owners
            .filter { it !in excluding }
            .mapNotNull(LayerClipOwner::getRenderPass)
    }

    // Returns this when the clip is unbound, and null when the clip is the only one. Otherwise it
    // returns a plan of the same generation without the clip. allowNewerOwners stays on because
    // the remaining owners may be older.
    fun withoutClip(clipId: String): LayerResourcePlan? {
        if (clipId !in clipsById) return this
        val remaining = clipsById.filterKeys { it != clipId }.values
        return remaining.takeIf { it.isNotEmpty() }?.let {
            LayerResourcePlan(
                generation = generation,
                bindings = it,
                candidateClipIds = candidateClipIds - clipId,
                allowNewerOwners = true,
            )
        }
    }

    companion object {
        fun create(
            generation: Long,
            bindings: Collection<LayerResourceBinding>,
        ): LayerResourcePlan {
            // A Venus owner may own exactly one clip, while a non-Venus owner may own several. A
            // Venus owner with two bindings makes this require throw.
            val ownersWithClips = bindings.groupBy(LayerResourceBinding::owner)
            require(
                ownersWithClips.all { (owner, ownedClips) ->
                    ownedClips.size == 1 || !owner.isVenus
                }
            ) {
                "Overlapping or sequential Venus clips cannot share a lifecycle owner."
            }
            return LayerResourcePlan(
                generation = generation,
                bindings = bindings.toList(),
            )
        }

        /**
         * Combines every clip of [replacements] with the clips of [base] that
         * are listed in [retiringRawClipIds] and not replaced.
         */
        fun withRetiredClips(
            generation: Long,
            base: LayerResourcePlan,
            replacements: LayerResourcePlan,
            retiringRawClipIds: Set<String>,
        ): LayerResourcePlan {
            // The new generation must be strictly greater than the base's and equal to the
            // replacements'.
            require(generation > base.generation && replacements.generation == generation)
            // Only base clips listed in retiringRawClipIds and not rebound by replacements are
            // kept; all other base clips are dropped. Candidates come only from replacements.
            val retained = base.clipsById.filterTo(linkedMapOf()) { (clipId, _) ->
                clipId in retiringRawClipIds &&
                    clipId !in replacements.clipsById
            }.values
            return LayerResourcePlan(
                generation = generation,
                bindings = replacements.clipsById.values + retained,
                candidateClipIds = replacements.candidateClipIds,
                allowNewerOwners = true,
            )
        }

        /**
         * Publish a complete replacement for every clip identity represented by
         * [replacements]. Clips of [base] with other identities remain
         * available, but a clip cannot be bound twice.
         */
        fun withReplacedClips(
            generation: Long,
            base: LayerResourcePlan,
            replacements: LayerResourcePlan,
        ): LayerResourcePlan {
            // Throws unless the new generation is strictly greater than the base's and equal to
            // the replacements' generation.
            require(generation > base.generation && replacements.generation == generation) {
                "A clip replacement must advance the plan generation."
            }
            val replacedClipIds = replacements.getClipIds()
            // For example, base {a, b} at generation 4 and replacements {b, c} at 5 give
            // generation 5 with the base's a and the new b and c. The candidates become every clip
            // bound in replacements, here {b, c}, and a's older owner passes through
            // allowNewerOwners.
            return LayerResourcePlan(
                generation = generation,
                bindings = base.clipsById
                    .filterKeys { it !in replacedClipIds }
                    .values + replacements.clipsById.values,
                candidateClipIds = replacedClipIds,
                allowNewerOwners = true,
            )
        }
    }
}
