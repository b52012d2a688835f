/*
 * Builds an immutable plan that binds clip requests to physical render slots, indexed both by clip
 * id and by slot. The init block rejects duplicate clip ids, slots that mix categories, and slots
 * whose clips overlap in time, so each clip maps to exactly one slot.
 */
package app.layer2

import java.util.Comparator

class ResourceAllocationPlan(
    allocations: Collection<LayerRenderResourceAllocation>
) {
    val allocations: List<LayerRenderResourceAllocation> =
        allocations.toList()

    val allocationsByClipId: Map<String, LayerRenderResourceAllocation> =
        allocations.associateBy { it.request.clipId }

    val allocationsBySlot: Map<LayerRenderResourceSlot, List<LayerRenderResourceAllocation>> =
        allocations.groupBy { it.slot }

    val usedSlots: Set<LayerRenderResourceSlot> =
        allocations.map { it.slot }.toSet()

    init {
        // associateBy keeps only the last entry for an equal id, so a smaller map means some id
        // was duplicated.
        require(allocationsByClipId.size == allocations.size) {
            "A resource allocation plan cannot contain duplicate clip identities."
        }
        allocationsBySlot.forEach { (slot, slotAllocations) ->
            require(slotAllocations.all { it.request.category == slot.category }) {
                "A physical slot cannot mix resource categories."
            }
            // Sorting by beginUs and checking adjacent pairs catches any overlap; an endUs equal
            // to the next beginUs passes, so back-to-back clips can share a slot.
            slotAllocations
                .sortedWith(ClipOrderComparator())
                .zipWithNext()
                .forEach { (left, right) ->
                    require(left.request.endUs <= right.request.beginUs) {
                        "A physical slot cannot bind overlapping clips."
                    }
                }
        }
    }

    val clipCount: Int
        get() = allocationsByClipId.size

    fun findSlotForClip(clipId: String): LayerRenderResourceSlot? =
        allocationsByClipId[clipId]?.slot

    /**
     * A slot absent from the plan yields an empty list.
     */
    fun clipIdsForSlot(slot: LayerRenderResourceSlot): List<String> =
        allocationsBySlot[slot].orEmpty().map { it.request.clipId }

    /**
     * Counts distinct slots, not the clips bound to them.
     */
    fun countSlotsForCategory(category: RenderCategory): Int =
        usedSlots.count { it.category == category }

    private class ClipOrderComparator : Comparator<LayerRenderResourceAllocation> {
        override fun compare(
            left: LayerRenderResourceAllocation,
            right: LayerRenderResourceAllocation
        ): Int = compareValues(left.request.beginUs, right.request.beginUs)
    }
}
