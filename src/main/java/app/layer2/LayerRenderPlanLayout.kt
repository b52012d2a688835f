/*
 * Holds one immutable layout plan: a context token, a width and height, and the allocation
 * requests. Construction goes only through create, which sorts the requests by clip id.
 */
package app.layer2

internal data class LayerRenderPlanLayout private constructor(
    val contextToken: Any,
    val width: Int,
    val height: Int,
    val requests: List<LayerRenderAllocationRequest>,
) {
    companion object {
        fun create(
            contextToken: Any,
            width: Int,
            height: Int,
            requests: Collection<LayerRenderAllocationRequest>,
        ): LayerRenderPlanLayout {
            // Sorting by clipId gives the stored list a fixed order however the caller's
            // collection was ordered. Requests that share a clipId keep their relative input
            // order, because sortedBy is stable.
            return LayerRenderPlanLayout(
                contextToken = contextToken,
                width = width,
                height = height,
                requests = requests.sortedBy { it.clipId },
            )
        }
    }
}
