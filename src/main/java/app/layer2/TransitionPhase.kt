package app.layer2

/** Where a time falls within a clip's opening and ending transitions. */
enum class TransitionPhase {
    NONE,
    OPENING,
    ENDING,
    OPENING_AND_ENDING,
}
