/*
 * Identifies a render slot by category and zero-based index, rejecting NONE and negative indices.
 */
package app.layer2

data class LayerRenderResourceSlot(
    val category: RenderCategory,
    val index: Int
) {
    init {
        require(category != RenderCategory.NONE) {
            "A NONE request cannot own a slot."
        }
        require(index >= 0) {
            "A resource slot index cannot be negative."
        }
    }
}
