/*
 * Pairs a PEM certificate chain with its expiry in epoch seconds, and toString prints the full
 * PEM.
 */
package app.c2pa

data class LocalCertificateChain(val pem: String, val expiresAtEpochSeconds: Long) {
    override fun toString(): String =
        "PfLocalCertificateChain(pem=$pem, expiresAtEpochSeconds=$expiresAtEpochSeconds)"
}
