/*
 * Plans resource slots for layer render requests, per category except NONE, with indices
 * restarting at zero in each category. Requests whose time ranges overlap get distinct indices; a
 * request reuses an index once the holder's end is at or before its begin.
 */
package app.layer2

import java.util.PriorityQueue

internal object ResourceAllocator {

    fun allocate(requests: Collection<LayerRenderAllocationRequest>): ResourceAllocationPlan {
        // Duplicate clip ids throw IllegalArgumentException before any slots are assigned.
        require(requests.map { it.clipId }.toSet().size == requests.size) {
            "Resource allocation requests must use unique clip identities."
        }
        val allocations = buildList {
            RenderCategory.entries
                .filter { it != RenderCategory.NONE }
                .forEach { category ->
                    addAll(
                        assignSlots(
                            requests = requests.filter { it.category == category },
                            category = category
                        )
                    )
                }
        }
        return ResourceAllocationPlan(allocations)
    }

    /**
     * Gives each request the lowest slot index freed by a request that ended at or before
     * its begin, or a new index when none is free.
     */
    fun assignSlots(
        requests: List<LayerRenderAllocationRequest>,
        category: RenderCategory
    ): List<LayerRenderResourceAllocation> {
        // Ordering by begin, then end, then clip id makes the results independent of input order.
        val ordered = requests.sortedWith(
            compareBy<LayerRenderAllocationRequest> { it.beginUs }
                .thenBy { it.endUs }
                .thenBy { it.clipId }
        )
        val activeSlots = PriorityQueue<ActiveSlot>(
            compareBy<ActiveSlot> { it.endUs }
                .thenBy { it.slot.index }
        )
        val availableIndices = PriorityQueue<Int>()
        var nextIndex = 0
        return ordered.map { request ->
            while (activeSlots.peek()?.endUs?.let { it <= request.beginUs } == true) {
                // For example, with ranges 0–100, 50–150 and 100–200, the second range gets index
                // 1, and the third reuses 0 because 100 ≤ 100.
                availableIndices.add(activeSlots.remove().slot.index)
            }
            // Polling the min-heap takes the lowest freed index, keeping indices packed toward
            // zero.
            val slotIndex = availableIndices.poll() ?: nextIndex++
            val slot = LayerRenderResourceSlot(category = category, index = slotIndex)
            activeSlots.add(ActiveSlot(endUs = request.endUs, slot = slot))
            LayerRenderResourceAllocation(request = request, slot = slot)
        }
    }

    data class ActiveSlot(
        val endUs: Long,
        val slot: LayerRenderResourceSlot
    )

}
