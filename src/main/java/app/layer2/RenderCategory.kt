package app.layer2

/** What a clip's render needs from the pool: nothing (NONE), a plain render slot, or a slot bound to a Venus engine. */
enum class RenderCategory {
    NONE,
    NON_VENUS,
    VENUS,
}
