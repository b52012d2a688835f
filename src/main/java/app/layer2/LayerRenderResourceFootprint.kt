/*
 * Tallies the owners, Venus owners, output targets and known output bytes of layer render
 * resources.
 */
package app.layer2

data class LayerRenderResourceFootprint(
    val ownerCount: Int = 0,
    val venusOwnerCount: Int = 0,
    val outputTargetCount: Int = 0,
    val knownOutputBytes: Long = 0L
) {
    /**
     * Adds each field pairwise, so per-layer footprints combine into one total.
     */
    operator fun plus(other: LayerRenderResourceFootprint): LayerRenderResourceFootprint =
        LayerRenderResourceFootprint(
            ownerCount = ownerCount + other.ownerCount,
            venusOwnerCount = venusOwnerCount + other.venusOwnerCount,
            outputTargetCount = outputTargetCount + other.outputTargetCount,
            knownOutputBytes = knownOutputBytes + other.knownOutputBytes
        )
}
