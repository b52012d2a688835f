/*
 * Holds up to two resource plans: an active one whose resources are published to renderers and a
 * newer staged candidate. It moves them through staging, clip replacement, publishing, commit,
 * pruning, clip removal and reset under one lock. Renderers read through getProfile, which sees
 * only the published plan; findResource checks the staged plan first, then the published one, and
 * hides excluded clip ids. Each transition collects, inside the lock, the bundles of displaced
 * plans that no remaining plan's owners still use, and releases them through releaseBundles after
 * leaving it. Plan generations must strictly increase, and a sealed flag stops exclusions and clip
 * removal until unseal.
 */
package app.layer2

import render.RenderResource
import com.torletro.youcammakeup.core.VenusEngine

internal class LayerResourceSession(
    private val releaseBundles: (List<RenderBundle>) -> Unit = LayerRenderResourceReleaser::release,
    private val awaitRenderDrain: () -> Unit = LayerRenderResourceReleaser::awaitRenderDrain
) : ClipProfileProvider {
    /**
     * Guards activePlan, stagedPlan, sealed and excludedClipIds; every direct releaseBundles call
     * in this class happens after this lock is left.
     */
    private val lock = Any()

    /**
     * The plan whose resources are published; stagedPlan is a newer candidate that has not been
     * promoted yet.
     */
    private var activePlan: LayerResourcePlan? = null
    private var stagedPlan: LayerResourcePlan? = null
    /**
     * While set, excludeActiveClips, removeClip and matchesCategories refuse to act, and isIdle is
     * false.
     */
    private var sealed = false

    /**
     * Volatile so getProfile and findResource can read the providers without the lock; each holds
     * either a plan or the disabled provider.
     */
    @Volatile
    private var publishedResources: ClipProfileProvider = ClipProfileProvider.DisabledClipProfileProvider

    @Volatile
    private var stagedResources: ClipProfileProvider = ClipProfileProvider.DisabledClipProfileProvider
    /**
     * Clip ids hidden from findResource, findReadyClip and findClipForVenus; most transitions
     * clear it.
     */
    private val excludedClipIds = mutableSetOf<String>()

    override val isEnabled: Boolean
        get() =
            publishedResources.isEnabled ||
                stagedResources.isEnabled

    /**
     * The render path sees only published resources and ignores both the staged plan and
     * exclusions.
     */
    override fun getProfile(clipProfileId: String, effectNodeId: Long): RenderResource? =
        publishedResources.getProfile(clipProfileId, effectNodeId)

    fun findResource(clipProfileId: String, effectNodeId: Long): RenderResource? {
        // An excluded clip yields null even if a plan still serves it; otherwise the staged
        // candidate shadows the published plan.
        if (synchronized(lock) { clipProfileId in excludedClipIds }) return null
        return stagedResources.getProfile(clipProfileId, effectNodeId)
            ?: publishedResources.getProfile(clipProfileId, effectNodeId)
    }

    fun countClipSettings(settingsByClipId: Map<String, Any?>): Int =
        synchronized(lock) {
            // Matches from both plans are added, so a setting matched by each plan counts twice.
            listOfNotNull(activePlan, stagedPlan).sumOf { plan ->
                plan.countMatchingSettings(settingsByClipId)
            }
        }

    fun stagePlan(plan: LayerResourcePlan, retiringRawClipIds: Set<String>) {
        val previous: LayerResourcePlan?
        val currentActive: LayerResourcePlan?
        val bundlesToRelease = synchronized(lock) {
            // A missing plan counts as Long.MIN_VALUE; with active generation 5 and staged
            // generation 7, the new plan needs 8 or more.
            val previousGeneration = activePlan?.generation ?: Long.MIN_VALUE
            val stagedGeneration = stagedPlan?.generation ?: Long.MIN_VALUE
            // Staging the same instance again does nothing and returns from stagePlan before the
            // generation check.
            if (stagedPlan === plan) return
            require(plan.generation > maxOf(previousGeneration, stagedGeneration)) {
                "A layer resource session cannot stage a stale plan generation."
            }
            previous = stagedPlan
            excludedClipIds.clear()
            // The active plan becomes the merge base only when clips are retiring; otherwise the
            // plan is staged as given.
            val activeBase = activePlan?.takeIf { retiringRawClipIds.isNotEmpty() }
            val merged = activeBase?.let { base ->
                LayerResourcePlan.withRetiringClips(plan.generation, base, plan, retiringRawClipIds)
            } ?: plan
            currentActive = activePlan
            // Retiring ids the merged plan still owns are excluded, hiding them from lookups until
            // they are restored or removed.
            excludedClipIds += retiringRawClipIds.filterTo(linkedSetOf()) { clipId ->
                merged.getOwner(clipId) != null
            }
            if (sealed) {
                merged.hasAnyOwnerFlag()
            }
            stagedPlan = merged
            stagedResources = merged
            // Only the displaced staged plan is released, minus any bundles that the active plan
            // or the new merged plan still owns.
            previous?.collectBundlesExcluding(
                currentActive?.ownerSet.orEmpty() + merged.ownerSet
            ).orEmpty()
        }
        if (bundlesToRelease.isNotEmpty()) {
            releaseBundles(bundlesToRelease)
        }
    }

    fun replaceClips(replacements: LayerResourcePlan) {
        synchronized(lock) {
            // Replacements apply only directly on top of the active plan, never over a pending
            // candidate.
            require(stagedPlan == null) {
                "A clip replacement cannot overtake an unpublished candidate."
            }
            val currentActive = activePlan
                ?: error("No layer plan is available for clip replacement.")
            require(replacements.generation > currentActive.generation) {
                "A clip replacement must advance the plan generation."
            }
            excludedClipIds.clear()
            // Nothing is released here, because no staged plan existed and the active plan stays
            // in place until a later publish or commit.
            val merged = LayerResourcePlan.withReplacements(
                generation = replacements.generation,
                base = currentActive,
                replacements = replacements
            )
            if (sealed) {
                merged.hasAnyOwnerFlag()
            }
            stagedPlan = merged
            stagedResources = merged
        }
    }

    fun excludeActiveClips(clipIds: Set<String>): Boolean =
        synchronized(lock) {
            // Exclusions are added only when the active plan is the sole plan and the session is
            // unsealed.
            if (stagedPlan != null || sealed || activePlan == null) return false
            // Ids the active plan does not own are dropped; for {a, x} where only a is owned, only
            // a is excluded and the result is true.
            val excluded = clipIds.filterTo(mutableSetOf()) { clipId ->
                activePlan?.getOwner(clipId) != null
            }
            excludedClipIds += excluded
            excluded.isNotEmpty()
        }

    fun discardStaged(clipIds: Set<String>): Boolean {
        val bundlesToRelease = synchronized(lock) {
            val rejected = stagedPlan
            stagedPlan = null
            stagedResources = ClipProfileProvider.DisabledClipProfileProvider
            excludedClipIds.clear()
            // The rejected plan's bundles are freed, except those the active plan still owns.
            rejected?.collectBundlesExcluding(activePlan?.ownerSet.orEmpty())
                .orEmpty()
        }
        if (bundlesToRelease.isNotEmpty()) {
            releaseBundles(bundlesToRelease)
        }
        // Runs after the staged plan has been cleared, so the given ids can now be excluded from
        // the active plan.
        return excludeActiveClips(clipIds)
    }

    fun publishPlan(plan: LayerResourcePlan) {
        val bundlesToRelease = synchronized(lock) {
            // Publishing the current active instance again changes nothing.
            if (activePlan === plan) return
            val previousActive = activePlan
            val previousStaged = stagedPlan
            // The new plan must be newer than both the active and the staged plan.
            require(
                (previousActive == null || plan.generation > previousActive.generation) &&
                    (previousStaged == null || plan.generation > previousStaged.generation)
            ) {
                "A layer resource session cannot publish a stale plan generation."
            }
            if (sealed) {
                plan.hasAnyOwnerFlag()
            }
            excludedClipIds.clear()
            activePlan = plan
            stagedPlan = null
            publishedResources = plan
            stagedResources = ClipProfileProvider.DisabledClipProfileProvider
            // Both displaced plans contribute bundles the new plan does not own; distinct keeps a
            // bundle held by both from being released twice.
            buildList {
                listOfNotNull(previousActive, previousStaged).forEach { previous ->
                    addAll(previous.collectBundlesExcluding(plan.ownerSet))
                }
            }.distinct()
        }
        if (bundlesToRelease.isNotEmpty()) {
            releaseBundles(bundlesToRelease)
        }
    }

    fun sealIfIdle(): Boolean {
        return synchronized(lock) {
            // Sets the flag whatever the current state is and reports whether any plan has an
            // owner flag.
            sealed = true
            // Every plan is visited before the results are combined.
            listOfNotNull(activePlan, stagedPlan).map { it.hasAnyOwnerFlag() }.any { it }
        }
    }

    fun unseal(): Boolean =
        synchronized(lock) {
            // Clears the flag and reports whether any plan has a marked owner.
            sealed = false
            // Every plan is visited before the results are combined.
            listOfNotNull(activePlan, stagedPlan).map { it.hasAnyMarkedOwner() }.any { it }
        }

    fun pruneInvalidClips(validClipIds: Set<String>): Int {
        val bundlesToRelease = synchronized(lock) {
            val previousActive = activePlan ?: return 0
            var active: LayerResourcePlan? = previousActive
            var pruned = 0
            // Each active clip missing from validClipIds is removed one at a time, counted, and
            // dropped from the exclusions; the staged plan is left unchanged.
            previousActive.clipIds
                .filter { clipId -> clipId !in validClipIds }
                .forEach { clipId ->
                    active = active?.withoutClip(clipId)
                    excludedClipIds.remove(clipId)
                    pruned += 1
                }
            activePlan = active
            publishedResources = active ?: ClipProfileProvider.DisabledClipProfileProvider
            // Bundles still owned by the pruned active plan or by the staged plan stay alive; the
            // pair carries the bundles and the count out of the lock.
            previousActive.collectBundlesExcluding(
                active?.ownerSet.orEmpty() + stagedPlan?.ownerSet.orEmpty()
            ) to pruned
        }
        if (bundlesToRelease.first.isNotEmpty()) {
            releaseBundles(bundlesToRelease.first)
        }
        return bundlesToRelease.second
    }

    fun removeClip(clipProfileId: String): Boolean {
        var removed = false
        val bundlesToRelease = synchronized(lock) {
            // Only a currently excluded clip can be removed, and its exclusion entry is consumed
            // here even if no plan changes afterwards.
            if (sealed || !excludedClipIds.remove(clipProfileId)) {
                return false
            }
            val previousActive = activePlan
            val previousStaged = stagedPlan
            val newActive = previousActive?.withoutClip(clipProfileId)
            val newStaged = previousStaged?.withoutClip(clipProfileId)
            // Unchanged instances are treated as nothing removed, so removed stays false and
            // nothing is released.
            if (newActive === previousActive && newStaged === previousStaged) {
                return@synchronized emptyList()
            }
            activePlan = newActive
            stagedPlan = newStaged
            publishedResources = newActive ?: ClipProfileProvider.DisabledClipProfileProvider
            stagedResources = newStaged ?: ClipProfileProvider.DisabledClipProfileProvider
            // Bundles still referenced by either new plan survive; distinct below keeps a bundle
            // held by both old plans from being released twice.
            val protectedOwners = newActive?.ownerSet.orEmpty() + newStaged?.ownerSet.orEmpty()
            removed = true
            buildList {
                listOfNotNull(previousActive, previousStaged).forEach { previous ->
                    addAll(previous.collectBundlesExcluding(protectedOwners))
                }
            }.distinct()
        }
        if (bundlesToRelease.isNotEmpty()) {
            releaseBundles(bundlesToRelease)
        }
        return removed
    }

    fun reset(): PendingRenderBundles {
        val bundles = synchronized(lock) {
            publishedResources = ClipProfileProvider.DisabledClipProfileProvider
            stagedResources = ClipProfileProvider.DisabledClipProfileProvider
            sealed = false
            excludedClipIds.clear()
            val previousPlans = listOfNotNull(activePlan, stagedPlan)
            activePlan = null
            stagedPlan = null
            // No owners are protected, so every bundle of both plans is collected; release is left
            // to the returned PendingRenderBundles so the caller can await the render drain first.
            previousPlans.flatMap { plan ->
                plan.collectBundlesExcluding()
            }.distinct()
        }
        return PendingRenderBundles(
            bundles = bundles,
            awaitRenderDrain = awaitRenderDrain,
            releaseBundles = releaseBundles
        )
    }

    fun tryCommitStaged(
        clipProfileId: String,
        effectNodeId: Long,
        readyResource: RenderResource
    ): Boolean {
        var committed = false
        var bundlesToRelease = synchronized(lock) {
            val staged = stagedPlan
            // Commits only when the staged plan serves this exact resource instance for the clip
            // and node; a resource the current staged plan does not serve fails the identity
            // check.
            if (
                staged != null &&
                staged.getProfile(clipProfileId, effectNodeId) === readyResource &&
                staged.containsClipId(clipProfileId)
            ) {
                // The former active plan's bundles not shared with the staged plan are released;
                // excludedClipIds is left as it is.
                val active = activePlan
                activePlan = staged
                stagedPlan = null
                publishedResources = staged
                stagedResources = ClipProfileProvider.DisabledClipProfileProvider
                active?.collectBundlesExcluding(staged.ownerSet).orEmpty()
                    .also { committed = true }
            } else {
                emptyList()
            }
        }
        if (bundlesToRelease.isNotEmpty()) {
            releaseBundles(bundlesToRelease)
        }
        return committed
    }

    fun hasClip(clipId: String): Boolean =
        synchronized(lock) {
            stagedPlan?.getOwner(clipId) != null || activePlan?.getOwner(clipId) != null
        }

    fun hasPlan(): Boolean =
        synchronized(lock) {
            activePlan != null || stagedPlan != null
        }

    /**
     * A staged plan shadows the active plan completely, even when the clip exists only in the
     * active plan.
     */
    fun hasActiveClip(clipId: String): Boolean =
        synchronized(lock) {
            (stagedPlan ?: activePlan)?.isClipOwnerActive(clipId) == true
        }

    fun matchesCategories(categories: Map<String, RenderCategory>): Boolean =
        synchronized(lock) {
            // Sealing or any exclusion means the session never matches.
            if (sealed || excludedClipIds.isNotEmpty()) return false
            val plan = stagedPlan ?: activePlan ?: return false
            // Clip ids must equal the map keys exactly, and each clip needs a profile at node 0;
            // its owner must be active exactly when the category is VENUS, so {a: VENUS} requires
            // a to be active.
            plan.clipIds == categories.keys &&
                categories.all { (clipId, category) ->
                    if (plan.getProfile(clipId, 0L) == null) {
                        false
                    } else {
                        plan.isClipOwnerActive(clipId) == (category == RenderCategory.VENUS)
                    }
                }
        }

    fun restoreClips(clipIds: Collection<String>): Boolean =
        synchronized(lock) {
            // Returns true if at least one of the ids had been excluded.
            excludedClipIds.removeAll(clipIds.toSet())
        }

    fun summarize(): LayerRenderResourceFootprint =
        synchronized(lock) {
            // The footprints of both plans' owners are added onto an empty footprint.
            val owners = activePlan?.ownerSet.orEmpty() + stagedPlan?.ownerSet.orEmpty()
            owners.fold(LayerRenderResourceFootprint()) { total, owner ->
                total + owner.getFootprint()
            }
        }

    fun isIdle(): Boolean =
        synchronized(lock) {
            // Idle means a published plan with no candidate, no seal and no exclusions.
            activePlan != null &&
                stagedPlan == null &&
                !sealed &&
                excludedClipIds.isEmpty()
        }

    fun isSealed(): Boolean =
        synchronized(lock) {
            sealed
        }

    fun isExcluded(clipId: String): Boolean =
        synchronized(lock) {
            clipId in excludedClipIds
        }

    fun findReadyClip(clipId: String): LayerClipOwner? =
        synchronized(lock) {
            if (clipId in excludedClipIds) return null
            // Only active owners count, and the staged plan's owner wins over the active plan's.
            val staged = stagedPlan?.getOwner(clipId)
                ?.takeIf { it.isActive }
            val active = activePlan?.getOwner(clipId)
                ?.takeIf { it.isActive }
            staged ?: active
        }

    fun findClipByResource(
        clipProfileId: String,
        resource: RenderResource
    ): LayerClipOwner? =
        synchronized(lock) {
            // Unlike the other lookups, this ignores excludedClipIds and searches the staged plan
            // first.
            val stagedOwner = stagedPlan
                ?.findOwnerFor(clipProfileId, resource)
            if (stagedOwner != null) {
                stagedOwner
            } else {
                activePlan?.findOwnerFor(clipProfileId, resource)
            }
        }

    fun getClipVenus(clipId: String): VenusEngine? =
        findReadyClip(clipId)?.venus

    fun findClipForVenus(clipId: String, venus: VenusEngine): LayerVenusPipeline? =
        synchronized(lock) {
            if (clipId in excludedClipIds) return null
            // Picks the first active owner, staged before active, whose engine is this exact
            // instance.
            listOf(
                stagedPlan?.getOwner(clipId),
                activePlan?.getOwner(clipId)
            ).firstOrNull { owner ->
                owner?.isActive == true && owner.venus === venus
            }?.venusPipeline
        }

}
