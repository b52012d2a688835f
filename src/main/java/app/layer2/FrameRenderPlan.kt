/*
 * Holds the clip layers to draw at one presentation time and looks them up by clip id.
 * sortedLayers merges both lists and orders them by track index.
 */
package app.layer2

data class FrameRenderPlan(
    val presentationTimeUs: Long,
    val intent: PlaybackIntent,
    val layers: List<ClipRenderContext>,
    val effectEditingLayers: List<ClipRenderContext>,
    val profileSnapshot: ProfileSnapshot,
) {
    val sortedLayers: List<ClipRenderContext> = (layers + effectEditingLayers).sortedBy { it.trackIndex }

    fun findAnyLayer(clipId: String?): ClipRenderContext? =
        sortedLayers.firstOrNull { it.clipId == clipId }

    fun findEligibleLayer(
        clipId: String?,
        isVenusEligible: (String) -> Boolean,
    ): ClipRenderContext? =
        findLayerOrDefault(clipId)?.takeIf { isVenusEligible(it.clipId) }

    /**
     * With no match, including a null id, this returns the first entry of layers, then of
     * effectEditingLayers, in list order rather than track order.
     */
    fun findLayerOrDefault(clipId: String?): ClipRenderContext? =
        findAnyLayer(clipId) ?: layers.firstOrNull() ?: effectEditingLayers.firstOrNull()

    fun findLayer(clipId: String?): ClipRenderContext? =
        layers.firstOrNull { it.clipId == clipId }
}
