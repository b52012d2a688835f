/*
 * Summarizes one layer render pass as counts plus an output byte estimate. create tallies requests
 * by category and reads pooled slot counts from the ResourceAllocationPlan. Before building the
 * record, it checks that the plan's clip count and the caller's realized raw owners agree with
 * those tallies.
 */
package app.layer2

internal data class LayerRenderPoolAccounting(
    val visualClips: Int,
    val neutralClips: Int,
    val nonVenusClips: Int,
    val venusClips: Int,
    val plannedNonVenusSlots: Int,
    val plannedVenusSlots: Int,
    val realizedRawOwners: Int,
    val rawOutputTargets: Int,
    val venusOutputTargets: Int,
    val knownOutputBytes: Long
) {
    companion object {
        fun create(
            requests: Collection<LayerRenderAllocationRequest>,
            allocation: ResourceAllocationPlan,
            width: Int,
            height: Int,
            realizedRawOwners: Int
        ): LayerRenderPoolAccounting {
            require(width > 0 && height > 0)
            require(realizedRawOwners >= 0)
            val neutral = requests.count { it.category == RenderCategory.NONE }
            val nonVenus = requests.count { it.category == RenderCategory.NON_VENUS }
            val venus = requests.count { it.category == RenderCategory.VENUS }
            val plannedNonVenus = allocation.countSlotsForCategory(RenderCategory.NON_VENUS)
            val plannedVenus = allocation.countSlotsForCategory(RenderCategory.VENUS)
            // Non-Venus clips share pooled slots, while each Venus clip is its own raw owner. For
            // example, 2 planned non-Venus slots and 3 Venus clips give raw = 5.
            val raw = plannedNonVenus + venus
            // Each Venus clip adds one more output target, so the example gives 8 targets; at
            // 1920x1080 the bytes are 8*1920*1080*4 = 66,355,200, with every multiplication done
            // in Long.
            val targets = raw.toLong() + venus
            // NONE-category requests are counted, but the plan must not contain them.
            require(allocation.clipCount == nonVenus + venus) {
                "Accounting must describe the same required clips as the allocation plan."
            }
            require(realizedRawOwners == raw) {
                "Realized owners must match pooled non-Venus slots and isolated Venus clips."
            }
            return LayerRenderPoolAccounting(
                requests.size,
                neutral,
                nonVenus,
                venus,
                plannedNonVenus,
                plannedVenus,
                realizedRawOwners,
                raw,
                venus,
                targets * width * height * 4L
            )
        }
    }
}
