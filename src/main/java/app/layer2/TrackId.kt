package app.layer2

/**
 * Identity for one Layer2 renderable track.
 *
 * The constructor is private; instances are created through [Factory.parseOrNull],
 * which rejects blank identities.
 *
 * @property value Track identifier value.
 */
data class TrackId private constructor(val value: String) {
    /**
     * Whitespace-only input is rejected. Accepted values are stored untrimmed.
     */
    companion object Factory {
        /**
         * Parses a track id only when it already resolves to a non-blank value.
         */
        fun parseOrNull(rawValue: String): TrackId? =
            rawValue.takeUnless { it.isBlank() }?.let(::TrackId)
    }
}
