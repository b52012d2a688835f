/*
 * Pairs the global and per-clip generation counters, both defaulting to zero.
 */
package app.layer2

data class ProfileRenderGeneration(
    val global: Long = 0,
    val clip: Long = 0,
)
