package app.layer2

/** The parameters of the effect being edited on a clip; NONE when no effect is being edited. */
data class WorkingEffect(val params: Map<String, Any?>) {
    companion object {
        val NONE = WorkingEffect(emptyMap())
    }
}
