/*
 * Pairs one render allocation request with the physical slot it is bound to.
 */
package app.layer2

data class LayerRenderResourceAllocation(
    val request: LayerRenderAllocationRequest,
    val slot: LayerRenderResourceSlot
)
