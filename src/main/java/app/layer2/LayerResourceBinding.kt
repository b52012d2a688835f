package app.layer2

import app.media3.FilterPipeline

class LayerResourceBinding(
    val clipId: String,
    val owner: LayerClipOwner,
    private val renderObject: FilterPipeline,
    private val onApply: ((Adjustment) -> Unit)? = null
) {
    init {
        // Blank clip identities are rejected when the binding is constructed.
        require(clipId.isNotBlank()) { "A layer resource binding requires a clip identity." }
    }

    fun resolveRenderObject(): FilterPipeline = owner.resolveRenderObject(renderObject)

    /**
     * Hands the settings to [onApply] when one is given and reports success,
     * otherwise lets the owner apply them.
     */
    fun apply(settings: Adjustment): Boolean {
        // When onApply is given, the owner never sees the settings and the result is always true.
        onApply?.let {
            it(settings)
            return true
        }
        return owner.applyAdjustment(settings)
    }
}
