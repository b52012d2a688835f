package app.c2pa

/** The signing key and certificate generation currently held by the keystore. */
data class CredentialInfo(
  val alias: String,
  val created: Boolean,
  val isHardwareBacked: Boolean,
  val isCertificateChainAvailable: Boolean,
  val publicKeyDer: ByteArray,
  val certificateSubject: String,
  val certificateExpiresAtEpochSeconds: Long,
)
