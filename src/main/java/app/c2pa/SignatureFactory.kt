package app.c2pa

import java.security.Signature

/** PS256: RSASSA-PSS with SHA-256, MGF1 over SHA-256 and a 32-byte salt. */
object SignatureFactory {
  fun create(): Signature = Signature.getInstance("SHA256withRSA/PSS")
}
