/*
 * Issues a two-certificate X.509 chain for a supplied RSA public key. The key is first checked to
 * be RSA with at least 2048 bits. A fresh P-256 key pair, generated in memory, then acts as a
 * self-signed CA that signs a leaf certificate carrying the supplied key. Both certificates are
 * built by hand from small DER encoders that nest tag-length-value blocks, and both are signed
 * with ECDSA over SHA-256. The result holds a PEM string, leaf before CA, plus the shared expiry
 * time; the CA private key is never returned, so each call yields a chain with a different CA.
 */
package app.c2pa

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object C2paCertificateChainBuilder {
    fun buildCertificateChain(
        leafPublicKeySpki: ByteArray,
        applicationIdentifier: String,
        now: Instant = Instant.now(),
    ): LocalCertificateChain {
        // A key that is not RSA fails either in generatePublic or in the cast, and both failures
        // are rethrown as C2paException with the code signingFailed.
        val leafPublicKey = runCatching {
            KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(leafPublicKeySpki)) as RSAPublicKey
        }.getOrElse { error ->
            throw C2paException("signingFailed", "Platform public key is not RSA.", error)
        }
        if (leafPublicKey.modulus.bitLength() < 2048) {
            throw C2paException("signingFailed", "Platform RSA public key must have at least 2048 bits.")
        }
        val keyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1"), SecureRandom()) }
            .generateKeyPair()
        val publicKeyBytes = keyPair.public.encoded
        // The trailing 65 bytes of the SPKI hold the uncompressed EC point.
        val publicKeyPoint = publicKeyBytes.copyOfRange(publicKeyBytes.size - 65, publicKeyBytes.size)
        // Validity starts one day before now, so a verifier whose clock runs up to a day behind
        // still sees the certificates as valid; it ends 30 × 365 = 10950 days after now, and both
        // certificates share this window.
        val notBefore = now.minus(1, ChronoUnit.DAYS)
        val notAfter = now.plus(30L * 365, ChronoUnit.DAYS)
        // Both certificates name the CA as issuer, which matches the CA's own subject, so the leaf
        // chains to the CA by name.
        val caName = encodeDistinguishedName("Example Imaging Ltd. C2PA CA", "Example Imaging Ltd.")
        val leafName = encodeDistinguishedName("Example Imaging Ltd. C2PA Signer", "Example Imaging Ltd.")
        // Both key identifiers hash the raw key bits rather than the whole SPKI: the 65-byte EC
        // point for the CA, and the DER SEQUENCE of modulus and exponent for the leaf. digest()
        // resets the instance, so the second use starts fresh.
        val sha1 = MessageDigest.getInstance("SHA-1")
        val caSki = sha1.digest(publicKeyPoint)
        val leafSki = sha1.digest(
            encodeSequence(
                encodeIntegerBytes(leafPublicKey.modulus.toByteArray()),
                encodeIntegerBytes(leafPublicKey.publicExponent.toByteArray()),
            ),
        )
        // Self-signed CA: basic constraints, key usage, subject key identifier.
        val caCertificate = signTbsCertificate(
            serial = generateSerialNumber(),
            issuer = caName,
            subject = caName,
            spki = publicKeyBytes,
            notBefore = notBefore,
            notAfter = notAfter,
            extensions = listOf(
                encodeExtension("2.5.29.19", true, encodeSequence(encodeBoolean(true))),
                encodeExtension("2.5.29.15", true, encodeBitString(byteArrayOf(0x06), 1)),
                encodeExtension("2.5.29.14", false, encodeOctetString(caSki)),
            ),
            signingKey = keyPair.private,
        )
        // Leaf signed by the CA: basic constraints, key usage, extended key usage,
        // subject and authority key identifiers.
        val leafCertificate = signTbsCertificate(
            serial = generateSerialNumber(),
            issuer = caName,
            subject = leafName,
            spki = leafPublicKeySpki,
            notBefore = notBefore,
            notAfter = notAfter,
            extensions = listOf(
                encodeExtension("2.5.29.19", true, encodeSequence()),
                encodeExtension("2.5.29.15", true, encodeBitString(byteArrayOf(0x80.toByte()), 7)),
                encodeExtension(
                    "2.5.29.37",
                    false,
                    encodeSequence(
                        encodeOid("1.3.6.1.4.1.62558.2.1"),
                        encodeOid("1.3.6.1.5.5.7.3.4"),
                    ),
                ),
                encodeExtension("2.5.29.14", false, encodeOctetString(leafSki)),
                encodeExtension("2.5.29.35", false, encodeSequence(encodeTlv(0x80, caSki))),
            ),
            signingKey = keyPair.private,
        )
        // The leaf comes first in the PEM, followed by its issuer, and the reported expiry is the
        // shared notAfter.
        return LocalCertificateChain(
            pem = leafCertificate.toPem() + caCertificate.toPem(),
            expiresAtEpochSeconds = notAfter.epochSecond,
        )
    }

    /**
     * Builds the to-be-signed body, signs its exact DER bytes, and wraps body, algorithm
     * identifier and signature into the outer certificate SEQUENCE. The same identifier appears
     * inside and outside the body and matches the SHA256withECDSA signer, so signingKey must be an
     * EC key; in this builder it is always the CA key.
     */
    private fun signTbsCertificate(
        serial: ByteArray,
        issuer: ByteArray,
        subject: ByteArray,
        spki: ByteArray,
        notBefore: Instant,
        notAfter: Instant,
        extensions: List<ByteArray>,
        signingKey: PrivateKey,
    ): ByteArray {
        val signatureAlgorithm = encodeSequence(encodeOid("1.2.840.10045.4.3.2"))
        // The field order is fixed by the certificate structure: [0]-tagged version 2 (meaning
        // v3), serial, algorithm, issuer, validity, subject, SPKI as already-encoded DER, then the
        // [3]-tagged extension list.
        val tbs = encodeSequence(
            encodeTlv(0xA0, encodeIntValue(2)),
            encodeIntegerBytes(serial),
            signatureAlgorithm,
            issuer,
            encodeSequence(encodeTime(notBefore), encodeTime(notAfter)),
            subject,
            spki,
            encodeTlv(0xA3, encodeSequence(*extensions.toTypedArray())),
        )
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingKey)
            update(tbs)
            sign()
        }
        // The signature goes in a BIT STRING with zero unused bits.
        return encodeSequence(tbs, signatureAlgorithm, encodeBitString(signature))
    }

    /**
     * The critical BOOLEAN is written only when true, because DER omits a field equal to its
     * default; the extension value is wrapped in an OCTET STRING.
     */
    private fun encodeExtension(oid: String, critical: Boolean, value: ByteArray): ByteArray =
        encodeSequence(
            encodeOid(oid),
            *if (critical) arrayOf(encodeBoolean(true)) else emptyArray(),
            encodeOctetString(value),
        )

    /**
     * Each attribute sits in its own SET, giving a name of two single-attribute RDNs: common name
     * first, then organization.
     */
    private fun encodeDistinguishedName(commonName: String, organization: String): ByteArray =
        encodeSequence(
            encodeSet(encodeSequence(encodeOid("2.5.4.3"), encodeUtf8String(commonName))),
            encodeSet(encodeSequence(encodeOid("2.5.4.10"), encodeUtf8String(organization))),
        )

    /**
     * Concatenates already-encoded children; an empty call yields 30 00, which the leaf uses for
     * basic constraints with no CA flag.
     */
    private fun encodeSequence(vararg items: ByteArray): ByteArray =
        encodeTlv(0x30, items.fold(ByteArray(0)) { acc, item -> acc + item })

    private fun encodeSet(vararg items: ByteArray): ByteArray =
        encodeTlv(0x31, items.fold(ByteArray(0)) { acc, item -> acc + item })

    private fun encodeTlv(tag: Int, content: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + encodeLength(content.size) + content

    // DER length: short form below 0x80, otherwise long form with big-endian octets.
    private fun encodeLength(length: Int): ByteArray {
        // For example, 0x7F stays a single byte 7F, while 300 = 0x012C collects 2C, 01, is
        // reversed to 01 2C, and gets the prefix 0x80 or 2, giving 82 01 2C.
        if (length < 0x80) return byteArrayOf(length.toByte())
        val parts = mutableListOf<Byte>()
        var value = length
        while (value > 0) {
            parts += (value and 0xFF).toByte()
            value = value ushr 8
        }
        val octets = parts.asReversed().toByteArray()
        return byteArrayOf((0x80 or octets.size).toByte()) + octets
    }

    // Strips leading zeros and adds a zero byte when the high bit would mark the value as negative.
    private fun encodeIntegerBytes(bytes: ByteArray): ByteArray {
        // For example, 00 00 85 trims to 85; because its high bit is set, a zero is prepended,
        // giving 02 02 00 85. An all-zero input keeps its last byte, so zero encodes as 02 01 00.
        val firstNonZero = bytes.indexOfFirst { it != 0.toByte() }.let { if (it < 0) bytes.lastIndex else it }
        val trimmed = bytes.copyOfRange(firstNonZero, bytes.size)
        val content = if (trimmed.first().toInt() and 0x80 != 0) byteArrayOf(0) + trimmed else trimmed
        return encodeTlv(0x02, content)
    }

    /**
     * The do-while always emits at least one byte, so 0 gives 00; the bytes are reversed to
     * big-endian, and 2 encodes as 02 01 02.
     */
    private fun encodeIntValue(value: Int): ByteArray {
        val bytes = mutableListOf<Byte>()
        var remaining = value
        do {
            bytes += (remaining and 0xFF).toByte()
            remaining = remaining ushr 8
        } while (remaining > 0)
        return encodeIntegerBytes(bytes.asReversed().toByteArray())
    }

    /**
     * DER requires 0xFF as the content byte for TRUE.
     */
    private fun encodeBoolean(value: Boolean): ByteArray =
        encodeTlv(0x01, byteArrayOf(if (value) 0xFF.toByte() else 0x00))

    private fun encodeOctetString(bytes: ByteArray): ByteArray = encodeTlv(0x04, bytes)

    /**
     * The first content byte counts the unused trailing bits in the last byte; signatures use 0,
     * while key usage values pass their own count.
     */
    private fun encodeBitString(bytes: ByteArray, unusedBits: Int = 0): ByteArray =
        encodeTlv(0x03, byteArrayOf(unusedBits.toByte()) + bytes)

    private fun encodeUtf8String(value: String): ByteArray =
        encodeTlv(0x0C, value.toByteArray(Charsets.UTF_8))

    // UTCTime for years 1950-2049, GeneralizedTime otherwise.
    private fun encodeTime(instant: Instant): ByteArray {
        // The year is read in UTC so that the choice of encoding agrees with the UTC digits
        // written. An instant in 2049 gets two year digits and tag 0x17; one in 2050 gets four
        // digits and tag 0x18.
        val date = Date.from(instant)
        val year = SimpleDateFormat("yyyy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date).toInt()
        val pattern = if (year in 1950..2049) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'"
        val formatted = SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
        return encodeTlv(if (year in 1950..2049) 0x17 else 0x18, formatted.toByteArray())
    }

    // Base-128 encoding of the arcs after the first two, which share one byte.
    private fun encodeOid(oid: String): ByteArray {
        val values = oid.split('.').map(String::toInt)
        val content = mutableListOf<Byte>()
        content += (values[0] * 40 + values[1]).toByte()
        values.drop(2).forEach { value ->
            val groups = mutableListOf<Byte>()
            groups += (value and 0x7F).toByte()
            var remaining = value ushr 7
            while (remaining > 0) {
                groups += ((remaining and 0x7F) or 0x80).toByte()
                remaining = remaining ushr 7
            }
            groups.asReversed().forEach(content::add)
        }
        return encodeTlv(0x06, content.toByteArray())
    }

    // Positive, non-zero 128-bit random serial.
    private fun generateSerialNumber(): ByteArray {
        // Clearing the top bit of the first byte keeps the value positive. encodeIntegerBytes
        // later strips leading zeros, so the encoded serial can be shorter than 16 bytes.
        val value = ByteArray(16).also(SecureRandom()::nextBytes)
        value[0] = (value[0].toInt() and 0x7F).toByte()
        // Forcing an all-zero draw to 1 keeps the serial from ever being zero.
        if (value.all { it == 0.toByte() }) value[value.lastIndex] = 1
        return value
    }

    private fun ByteArray.toPem(): String {
        // Writes Base64 in 64-character lines between BEGIN and END markers, each ending in a
        // newline, so two PEM blocks can be concatenated directly.
        val encoded = Base64.getEncoder().encodeToString(this)
        return buildString {
            appendLine("-----BEGIN CERTIFICATE-----")
            encoded.chunked(64).forEach(::appendLine)
            appendLine("-----END CERTIFICATE-----")
        }
    }
}
