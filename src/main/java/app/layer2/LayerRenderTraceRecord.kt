/*
 * Holds one immutable render-trace event. describe flattens every field into a single line of
 * space-separated key=value pairs in a fixed order.
 */
package app.layer2

internal data class LayerRenderTraceRecord(
    val scope: String,
    val sessionId: Long,
    val event: String,
    val operationGeneration: Long,
    val planGeneration: Long?,
    val clipId: String,
    val presentationTimeUs: Long,
    val ownerId: String?,
    val slot: String?,
    val venusJavaToken: String?,
    val venusPointer: String?,
    val profileFingerprint: Int?,
    val textureId: Int?,
    val textureReady: Boolean,
    val surface: String,
    val eglContext: String,
    val thread: String
) {
    /**
     * Each nullable field prints "none" when null, so every key is always present. For example,
     * planGeneration = null with textureId = 7 yields "planGen=none" and "texture=7".
     */
    fun describe(): String = buildString {
        append("scope=").append(scope)
        append(" session=").append(sessionId)
        append(" event=").append(event)
        append(" opGen=").append(operationGeneration)
        append(" planGen=").append(planGeneration ?: "none")
        append(" clip=").append(clipId)
        append(" ptsUs=").append(presentationTimeUs)
        append(" owner=").append(ownerId ?: "none")
        append(" slot=").append(slot ?: "none")
        append(" venusJavaToken=").append(venusJavaToken ?: "none")
        append(" venusPointer=").append(venusPointer ?: "none")
        append(" profileFingerprint=").append(profileFingerprint ?: "none")
        append(" texture=").append(textureId ?: "none")
        append(" textureReady=").append(textureReady)
        append(" surface=").append(surface)
        append(" egl=").append(eglContext)
        append(" thread=").append(thread)
    }
}
