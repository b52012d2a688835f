/*
 * Summed frame count, its ratio to all frames, and contributing face IDs.
 */
package face.quality

data class AppearanceInfo(
    val count: Int,
    val ratio: Float,
    val involvedFaceIds: List<Int>
)
