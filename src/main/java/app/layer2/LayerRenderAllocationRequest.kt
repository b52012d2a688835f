/*
 * Describes a clip's half-open time window in microseconds; construction throws unless the id is
 * non-blank and 0 ≤ beginUs < endUs.
 */
package app.layer2

data class LayerRenderAllocationRequest(
  val clipId: String,
  val beginUs: Long,
  val endUs: Long,
  val category: RenderCategory
) {
  init {
    require(clipId.isNotBlank()) { "A resource allocation requires a non-blank clip identity." }
    require(beginUs >= 0L) { "A resource allocation cannot begin before the timeline." }
    require(endUs > beginUs) { "A resource allocation requires a positive half-open window." }
  }
}
