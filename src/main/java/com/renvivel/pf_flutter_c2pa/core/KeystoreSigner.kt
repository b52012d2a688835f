/*
 * Manages one RSA signing key in the Android Keystore and a certificate chain cached in
 * SharedPreferences, and treats the two as a single generation that is created, checked and
 * cleared together. loadOrCreateCredentials reuses the cache only when the ready flag, key, PEM
 * and expiry all line up and a trial native signer builds. Otherwise it clears state, generates a
 * key if needed, builds a chain for the Keystore public key and persists it. createNativeSigner
 * runs preflightCheck and wraps the native signer around a callback that signs through signData.
 * The Keystore alias and the preferences file are shared by every method.
 */
package com.renvivel.pf_flutter_c2pa.core

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.cert.CertificateFactory
import java.util.Base64
import app.c2pa.C2paCertificateChainBuilder
import app.c2pa.C2paException
import app.c2pa.CredentialInfo
import app.c2pa.SignatureFactory

/** Owns the Android Keystore signing key and native C2PA signer. */
internal class KeystoreSigner(context: Context) {
  /**
   * Holds the application context rather than the caller's context, since the signer only needs
   * the package name and preferences.
   */
  private val context = context.applicationContext

  /** Creates or reuses platform-owned private-key material and its certificate chain. */
  @Synchronized
  fun loadOrCreateCredentials(reset: Boolean = false): CredentialInfo {
    // When reset is true, the key and cache are wiped before any checks, so the rest of the method
    // always mints a fresh generation.
    val keyAlias = keyAlias
    val preferences = getPreferences()
    val keyStore = getKeyStore()
    if (reset) clearCredentials(keyAlias, keyStore)

    var keyCreated = false
    // The ready flag, PEM and expiry are read together because a cache hit needs all three plus
    // the Keystore entry.
    val certificateMetadataExists = preferences.getBoolean(PREF_READY, false)
    val certificatePem = preferences.getString(PREF_CERTIFICATE, null)
    val expiresAtEpochSeconds = preferences.getLong(PREF_EXPIRES_AT, 0L)
    if (
      certificateMetadataExists && keyStore.containsAlias(keyAlias) &&
        !certificatePem.isNullOrBlank() && !isExpiringSoon(expiresAtEpochSeconds)
    ) {
      // The trial signer is closed at once; it only proves that the cached PEM still matches the
      // key, and any throw counts as a failed check.
      val isLocallyValid =
        runCatching {
          createNativeSigner(keyAlias, certificatePem).use {}
        }
      if (isLocallyValid.isSuccess) {
        return buildCredentials(
          keyAlias = keyAlias,
          keyCreated = false,
          certificateIssued = true,
          certificateExpiresAt = expiresAtEpochSeconds,
        )
      }
      // A cached generation that fails local validation is not a usable signer.
      clearCredentials(keyAlias, keyStore)
    } else if (certificateMetadataExists || expiresAtEpochSeconds > 0L &&
      isExpiringSoon(expiresAtEpochSeconds)
    ) {
      // Because && binds tighter than ||, this clears state when the ready flag was set but the
      // cache check failed, or when any stored expiry falls within the rotation window.
      clearCredentials(keyAlias, keyStore)
    }
    // A key that survived the earlier branches is reused, so keyCreated stays false and only a new
    // chain is minted for it.
    if (!keyStore.containsAlias(keyAlias)) {
      generateKeyWithFallback(keyAlias)
      keyCreated = true
    }

    // Read the current Keystore truth at certificate minting time. Caches are
    // not published unless the native signer accepts this exact chain as its leaf.
    val refreshedKeyStore = getKeyStore()
    // The public key comes from the Keystore entry's own certificate, so the minted chain always
    // names the key the Keystore actually holds.
    val publicKeyDer =
      refreshedKeyStore.getCertificate(keyAlias)?.publicKey?.encoded
        ?: throw C2paException("signingFailed", "Android Keystore public key is unavailable.")
    val chain = C2paCertificateChainBuilder.buildCertificateChain(publicKeyDer, context.packageName)
    // If the native signer rejects the chain, the exception propagates before any preference is
    // written, so no ready flag is stored for this chain.
    createNativeSigner(keyAlias, chain.pem).use {}

    // commit writes synchronously and reports success, which the rollback below depends on.
    val persisted =
      preferences.edit()
        .putString(PREF_CERTIFICATE, chain.pem)
        .putLong(PREF_EXPIRES_AT, chain.expiresAtEpochSeconds)
        .putBoolean(PREF_READY, true)
        .commit()
    if (!persisted) {
      // Do not leave a key without a matching certificate cache; the key and
      // certificate mint as one generation even if SharedPreferences fails.
      clearCredentials(keyAlias, getKeyStore())
      throw C2paException("ioFailure", "Could not persist the C2PA certificate chain.")
    }

    return buildCredentials(
      keyAlias = keyAlias,
      keyCreated = keyCreated,
      certificateIssued = true,
      certificateExpiresAt = chain.expiresAtEpochSeconds,
    )
  }

  /** Builds a native signer backed by the current alias with an explicit chain. */
  fun createNativeSigner(keyAlias: String, certificatePem: String): PfC2paNative.Signer {
    // Every signer is gated on the alias existing and on preflightCheck passing, so a mismatched
    // PEM fails here rather than during signing.
    val keyStore = getKeyStore()
    if (!keyStore.containsAlias(keyAlias)) {
      throw C2paException("signingFailed", "Android Keystore signing key is unavailable.")
    }
    preflightCheck(keyAlias, certificatePem)

    // The callback captures only the alias, and each signing request looks the key up again
    // through signData.
    val callback = PfC2paNative.SignerCallback { data -> signData(data, keyAlias) }
    return try {
      PfC2paNative.createSigner(certificatePem, callback)
    } catch (error: Throwable) {
      throw C2paException("signingFailed", "Could not create C2PA signer.", error)
    }
  }

  /** Reuses the cached generation, rebuilding first when preparation is absent. */
  fun createDefaultSigner(): PfC2paNative.Signer {
    // loadOrCreateCredentials guarantees a persisted PEM on return, so the null branch below is
    // reached only if preferences change in between.
    val credentials = loadOrCreateCredentials()
    val certificatePem =
      getPreferences().getString(PREF_CERTIFICATE, null)
        ?: throw C2paException("signingFailed", "C2PA certificate chain is unavailable.")
    return createNativeSigner(credentials.alias, certificatePem)
  }

  private fun buildCredentials(
    keyAlias: String,
    keyCreated: Boolean,
    certificateIssued: Boolean,
    certificateExpiresAt: Long,
  ): CredentialInfo {
    val keyStore = getKeyStore()
    val publicKeyDer =
      keyStore.getCertificate(keyAlias)?.publicKey?.encoded
        ?: throw C2paException("signingFailed", "Android Keystore public key is unavailable.")
    return CredentialInfo(
      alias = keyAlias,
      created = keyCreated,
      isHardwareBacked = isHardwareBacked(keyAlias),
      isCertificateChainAvailable = certificateIssued,
      publicKeyDer = publicKeyDer,
      certificateSubject = context.packageName,
      certificateExpiresAtEpochSeconds = certificateExpiresAt,
    )
  }

  /**
   * The AndroidKeyStore provider must be loaded with a null parameter before entries can be
   * queried.
   */
  private fun getKeyStore(): KeyStore =
    KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  private fun getPreferences() =
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  private fun clearCredentials(keyAlias: String, keyStore: KeyStore) {
    // Remove the private key and every local certificate cache as one generation.
    if (keyStore.containsAlias(keyAlias)) {
      keyStore.deleteEntry(keyAlias)
    }
    // clear() removes every key in this preferences file, including the ready flag, PEM and
    // expiry, so no partial cache survives.
    val cleared = getPreferences().edit().clear().commit()
    if (!cleared) {
      throw C2paException("ioFailure", "Could not clear C2PA credential state.")
    }
  }

  /**
   * Checks in three steps: the leaf PEM parses as X.509, its public key bytes equal the Keystore
   * certificate's, and a fixed payload signed by the private key verifies against the leaf.
   */
  private fun preflightCheck(keyAlias: String, certificatePem: String) {
    val certificate =
      try {
        val der = decodePemCertificate(certificatePem)
        CertificateFactory.getInstance("X.509")
          .generateCertificate(ByteArrayInputStream(der))
      } catch (error: Throwable) {
        throw C2paException("invalidPem", "Local leaf certificate is invalid.", error)
      }

    val keyStore = getKeyStore()
    val keyStoreCertificate = keyStore.getCertificate(keyAlias)
      ?: throw C2paException("signingFailed", "Android Keystore certificate is unavailable.")
    if (!certificate.publicKey.encoded.contentEquals(keyStoreCertificate.publicKey.encoded)) {
      throw C2paException(
        "keyCertificateMismatch",
        "Certificate does not match the signing key.",
      )
    }

    val privateKey =
      keyStore.getKey(keyAlias, null) as? PrivateKey
        ?: throw C2paException("signingFailed", "Android Keystore private key is unavailable.")
    // The fixed payload makes the round trip deterministic input; only the verify result matters
    // and the signature is discarded.
    val payload = "pf_flutter_c2pa platform signer preflight".toByteArray(Charsets.UTF_8)
    val signer = SignatureFactory.create()
    signer.initSign(privateKey)
    signer.update(payload)
    val signature = signer.sign()
    val verifier = SignatureFactory.create()
    verifier.initVerify(certificate.publicKey)
    verifier.update(payload)
    if (!verifier.verify(signature)) {
      throw C2paException(
        "keyCertificateMismatch",
        "Certificate does not verify the signing key.",
      )
    }
  }

  /**
   * Reads the entry as a PrivateKeyEntry on every call; a missing or non-private entry becomes
   * signingFailed instead of a cast error.
   */
  private fun signData(data: ByteArray, keyAlias: String): ByteArray {
    val entry =
      getKeyStore().getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry
        ?: throw C2paException("signingFailed", "Android Keystore private key is unavailable.")
    return SignatureFactory.create().run {
      initSign(entry.privateKey)
      update(data)
      sign()
    }
  }

  /**
   * Only the first BEGIN/END block is decoded, which in a chain PEM is the leaf. The end marker is
   * searched from after the begin marker, and whitespace such as line breaks is stripped before
   * Base64 decoding.
   */
  private fun decodePemCertificate(pem: String): ByteArray {
    val begin = CERTIFICATE_BEGIN
    val start = pem.indexOf(begin)
    val contentStart = start + begin.length
    val end = pem.indexOf(CERTIFICATE_END, contentStart)
    if (start < 0 || end < 0) {
      throw C2paException("invalidPem", "Certificate chain is empty.")
    }

    val base64 = pem.substring(contentStart, end).filterNot(Char::isWhitespace)
    return Base64.getDecoder().decode(base64)
  }

  /**
   * StrongBox is tried first. Either StrongBoxUnavailableException or ProviderException deletes
   * any partial entry and retries without StrongBox, and a failure on that retry propagates.
   */
  private fun generateKeyWithFallback(keyAlias: String) {
    try {
      generateSigningKey(keyAlias, useStrongBox = true)
    } catch (_: StrongBoxUnavailableException) {
      getKeyStore().deleteEntryIfPresent(keyAlias)
      generateSigningKey(keyAlias, useStrongBox = false)
    } catch (_: ProviderException) {
      getKeyStore().deleteEntryIfPresent(keyAlias)
      generateSigningKey(keyAlias, useStrongBox = false)
    }
  }

  private fun generateSigningKey(keyAlias: String, useStrongBox: Boolean) {
    val keyGenerator =
      KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
    // The key is restricted to RSA-PSS with SHA-256, so SignatureFactory must produce a matching
    // algorithm or initSign will fail.
    val spec =
      KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
      )
        .setKeySize(KEY_SIZE_BITS)
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
        .setIsStrongBoxBacked(useStrongBox)
        .build()

    keyGenerator.initialize(spec)
    keyGenerator.generateKeyPair()
  }

  private fun KeyStore.deleteEntryIfPresent(keyAlias: String) {
    if (containsAlias(keyAlias)) {
      deleteEntry(keyAlias)
    }
  }

  /**
   * From Android S, any security level at or above TRUSTED_ENVIRONMENT counts as hardware-backed;
   * older releases use the deprecated flag. Any exception reports false.
   */
  private fun isHardwareBacked(keyAlias: String): Boolean {
    return runCatching {
      val privateKey = getKeyStore().getKey(keyAlias, null) as? PrivateKey ?: return@runCatching false
      val keyInfo =
        KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
          .getKeySpec(privateKey, KeyInfo::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        keyInfo.securityLevel >= KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
      } else {
        @Suppress("DEPRECATION")
        keyInfo.isInsideSecureHardware
      }
    }.getOrDefault(false)
  }

  /**
   * The alias is derived from the package name, so each app using this code gets its own key
   * entry.
   */
  private val keyAlias: String
    get() = "${context.packageName}.$KEY_ALIAS_SUFFIX"

  /**
   * With the 86400-second threshold, an expiry at now + 3600 returns true, which forces a rebuild.
   * A stored expiry of 0 also returns true.
   */
  private fun isExpiringSoon(expiresAtEpochSeconds: Long): Boolean {
    val nowSeconds = System.currentTimeMillis() / 1000
    return expiresAtEpochSeconds <= nowSeconds + CERTIFICATE_ROTATION_THRESHOLD_SECONDS
  }

  private companion object {
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    const val KEY_ALIAS_SUFFIX = "pf_flutter_c2pa.signing.v4"
    const val PREFERENCES_NAME = "pf_flutter_c2pa_credentials_v4"
    const val PREF_CERTIFICATE = "certificate"
    const val PREF_EXPIRES_AT = "expiresAt"
    const val PREF_READY = "ready"
    const val CERTIFICATE_BEGIN = "-----BEGIN CERTIFICATE-----"
    const val CERTIFICATE_END = "-----END CERTIFICATE-----"
    /**
     * The threshold is one day, expressed in seconds as 24 × 60 × 60 = 86400.
     */
    const val CERTIFICATE_ROTATION_THRESHOLD_SECONDS = 24 * 60 * 60
    const val KEY_SIZE_BITS = 2_048
  }
}
