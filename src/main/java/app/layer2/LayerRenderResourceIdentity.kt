/*
 * Names a layer resource by owner and plan generation, rejecting blank owners and negative
 * generations at construction.
 */
package app.layer2

data class LayerRenderResourceIdentity(
    val ownerId: String,
    val planGeneration: Long
) {
    init {
        require(ownerId.isNotBlank()) { "A layer resource requires a non-blank owner identity." }
        require(planGeneration >= 0L) { "A layer resource generation cannot be negative." }
    }
}
