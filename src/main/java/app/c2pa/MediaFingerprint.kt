package app.c2pa

/** Byte count and lowercase-hex SHA-256 of original media, as measured or as expected. */
data class MediaFingerprint(val size: Long, val digest: String)
