package app.c2pa

/** Original media whose fingerprint matched the expected one. */
data class VerifiedOriginalMedia(val media: MaterializedOriginalMedia)
