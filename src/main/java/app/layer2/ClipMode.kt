package app.layer2

/** How a clip renders in a frame: on the timeline, or as the clip whose effect is being edited. */
enum class ClipMode {
    TIMELINE,
    WORKING_EFFECT_EDITING,
}
