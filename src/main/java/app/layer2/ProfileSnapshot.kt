/*
 * Captures a global generation and a copied map of per-clip generations, and combines them into a
 * ProfileRenderGeneration, using 0 for unknown clips.
 */
package app.layer2

class ProfileSnapshot(
    globalGeneration: Long = 0,
    clipGenerations: Map<String, Long> = emptyMap(),
) {
    val globalGeneration: Long = globalGeneration
    val clipGenerations: Map<String, Long> = clipGenerations.toMap()

    fun getClipGeneration(clipId: String) = ProfileRenderGeneration(
        global = globalGeneration,
        clip = clipGenerations[clipId] ?: 0,
    )

    companion object {
        val DEFAULT = ProfileSnapshot()
    }
}
