// Stand-in for the native C2PA engine (PfC2paNative over the C2PA SDK's context/reader/builder/signer API).
// A manifest store is kept per file: the signed copy carries it as a trailer (store JSON, 8-byte length,
// magic) after the asset bytes; a sidecar .c2pa holds the store JSON alone. Each claim holds a SHA-256
// hard binding of the asset (c2pa.hash.data) and is signed through the SignerCallback (PS256); reading
// re-checks binding and signature and reports C2PA-shaped JSON with validation_results.
package com.renvivel.pf_flutter_c2pa.core

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object PfC2paNative {
    private val MAGIC = "PFC2PA01".toByteArray(Charsets.US_ASCII)
    private val handles = ConcurrentHashMap<Long, Any>()
    private val nextHandle = AtomicLong(1)

    fun interface SignerCallback {
        fun sign(data: ByteArray): ByteArray
    }

    open class Handle internal constructor(state: Any) : Closeable {
        val handle: Long = nextHandle.getAndIncrement().also { handles[it] = state }
        override fun close() {
            handles.remove(handle)
        }
    }

    class NativeContext internal constructor(val settings: JSONObject) : Handle(settings)
    class Reader internal constructor(val context: NativeContext)
    class ReaderSession internal constructor(state: ReaderState) : Handle(state)
    class Builder internal constructor(state: BuilderState) : Handle(state)
    class Signer internal constructor(state: SignerState) : Handle(state)

    internal class ReaderState(val store: JSONObject, val embedded: Boolean, val results: JSONObject?)
    internal class BuilderState(val context: NativeContext, val manifest: JSONObject) {
        var intent = 0
        val ingredients = JSONArray()
        val ingredientClaims = JSONObject()
    }
    internal class SignerState(val chain: List<X509Certificate>, val pem: String, val callback: SignerCallback)

    fun nativeVersion(): String = "pf-c2pa-standin/1.0"

    fun createContext(settingsJson: String): NativeContext = NativeContext(JSONObject(settingsJson))

    fun createReader(context: NativeContext): Reader = Reader(context)

    fun configureReader(reader: Reader, mimeType: String, path: String, manifestBytes: ByteArray? = null): ReaderSession {
        val bytes = File(path).readBytes()
        val (asset, store) = if (manifestBytes != null) {
            bytes to JSONObject(String(manifestBytes, Charsets.UTF_8))
        } else {
            // With no trailer the file counts as having no manifest, even if it carries a C2PA
            // JUMBF store made by another tool, since only this stub's own trailer format is read.
            split(bytes) ?: throw IllegalStateException("ManifestNotFound: no JUMBF data found in $mimeType asset")
        }
        val verify = reader.context.settings.optJSONObject("verify")?.optBoolean("verify_after_reading", true) ?: true
        return ReaderSession(ReaderState(store, manifestBytes == null, if (verify) validate(store, asset) else null))
    }

    fun nativeReaderJson(handle: Long): String {
        val state = state<ReaderState>(handle)
        val manifests = JSONObject()
        val claims = state.store.getJSONObject("claims")
        claims.keys().forEach { manifests.put(it, JSONObject(claims.getJSONObject(it).getString("claim"))) }
        return JSONObject()
            .put("active_manifest", state.store.getString("active_manifest"))
            .put("manifests", manifests)
            .apply { state.results?.let { put("validation_results", it) } }
            .toString()
    }

    fun nativeReaderDetailedJson(handle: Long): String? {
        val state = state<ReaderState>(handle)
        return JSONObject(state.store.toString()).apply { state.results?.let { put("validation_results", it) } }.toString()
    }

    fun nativeReaderRemoteUrl(handle: Long): String? = state<ReaderState>(handle).store.optString("remote_url").ifBlank { null }

    fun nativeReaderIsEmbedded(handle: Long): Boolean = state<ReaderState>(handle).embedded

    fun createBuilder(context: NativeContext, manifestJson: String): Builder = Builder(BuilderState(context, JSONObject(manifestJson)))

    fun nativeBuilderSetIntent(handle: Long, intent: Int, digitalSourceType: Int) {
        require(intent in 0..2 && digitalSourceType in 0..18) { "Invalid builder intent $intent/$digitalSourceType" }
        // Only the intent is kept: the digital source type is range-checked and then dropped,
        // whereas the C2PA SDK records it in the claim's created action.
        state<BuilderState>(handle).intent = intent
    }

    fun nativeBuilderAddIngredient(handle: Long, ingredientJson: String, format: String, path: String) {
        val builder = state<BuilderState>(handle)
        val ingredient = JSONObject(ingredientJson).put("format", format)
        // A created asset has no parent.
        require(!(builder.intent == 0 && ingredient.optString("relationship") == "parentOf")) { "Create intent cannot have a parent ingredient" }
        split(File(path).readBytes())?.second?.let { store ->
            ingredient.put("active_manifest", store.getString("active_manifest"))
            val claims = store.getJSONObject("claims")
            claims.keys().forEach { builder.ingredientClaims.put(it, claims.get(it)) }
        }
        builder.ingredients.put(ingredient)
    }

    fun nativeBuilderSign(handle: Long, mimeType: String, sourcePath: String, destinationPath: String, signerHandle: Long) {
        val builder = state<BuilderState>(handle)
        val signer = state<SignerState>(signerHandle)
        val source = File(sourcePath).readBytes()
        // A store already in the source is replaced, not nested.
        val asset = split(source)?.first ?: source
        val label = "urn:c2pa:${UUID.randomUUID()}"
        val leaf = signer.chain[0]
        val claim = JSONObject(builder.manifest.toString())
            .put("label", label)
            .put("format", mimeType)
            .put("instance_id", "xmp:iid:${UUID.randomUUID()}")
            .put("ingredients", builder.ingredients)
            .put("signature_info", JSONObject()
                .put("alg", "ps256")
                .put("issuer", leaf.issuerX500Principal.name)
                .put("common_name", leaf.subjectX500Principal.name)
                .put("cert_serial_number", leaf.serialNumber.toString())
                .put("time", Instant.now().toString()))
        val assertions = claim.optJSONArray("assertions") ?: JSONArray().also { claim.put("assertions", it) }
        assertions.put(JSONObject().put("label", "c2pa.hash.data")
            .put("data", JSONObject().put("alg", "sha256").put("hash", sha256(asset))))
        val claimText = claim.toString()
        // The raw PSS signature covers the claim's JSON text, whereas the C2PA SDK signs a
        // COSE_Sign1 structure over a CBOR claim.
        val signature = signer.callback.sign(claimText.toByteArray(Charsets.UTF_8))
        val verifyAfterSign = builder.context.settings.optJSONObject("verify")?.optBoolean("verify_after_sign", true) ?: true
        if (verifyAfterSign && !verifies(claimText, signature, leaf)) {
            throw IllegalStateException("claimSignature.mismatch: signature does not verify with the signing certificate")
        }
        val claims = JSONObject(builder.ingredientClaims.toString()).put(label, JSONObject()
            .put("claim", claimText)
            .put("signature", Base64.getEncoder().encodeToString(signature))
            .put("certificates", signer.pem))
        val store = JSONObject().put("active_manifest", label).put("claims", claims).toString().toByteArray(Charsets.UTF_8)
        // The store is appended as JSON after the asset bytes whatever the mime type, whereas the
        // C2PA SDK writes a JUMBF box into the format's own place, such as APP11 segments in a
        // JPEG, so other C2PA readers won't find this store.
        File(destinationPath).outputStream().use {
            it.write(asset)
            it.write(store)
            it.write(ByteBuffer.allocate(8).putLong(store.size.toLong()).array())
            it.write(MAGIC)
        }
    }

    fun createSigner(certificatePem: String, callback: SignerCallback): Signer {
        val chain = CertificateFactory.getInstance("X.509")
            .generateCertificates(ByteArrayInputStream(certificatePem.toByteArray(Charsets.US_ASCII)))
            .map { it as X509Certificate }
        require(chain.isNotEmpty()) { "Certificate chain is empty" }
        // Only RSA leaf keys for ps256 are accepted, while the C2PA SDK also signs with es256,
        // es384, es512, ps384, ps512 and ed25519.
        require(chain[0].publicKey is RSAPublicKey) { "ps256 needs an RSA signing certificate" }
        return Signer(SignerState(chain, certificatePem, callback))
    }

    /** Asset bytes and store of a file carrying a store trailer, or null. */
    private fun split(bytes: ByteArray): Pair<ByteArray, JSONObject>? {
        if (bytes.size < 16 || !bytes.copyOfRange(bytes.size - 8, bytes.size).contentEquals(MAGIC)) return null
        val length = ByteBuffer.wrap(bytes, bytes.size - 16, 8).long
        if (length < 0 || length > bytes.size - 16) return null
        val start = (bytes.size - 16 - length).toInt()
        return bytes.copyOfRange(0, start) to JSONObject(String(bytes, start, length.toInt(), Charsets.UTF_8))
    }

    private fun validate(store: JSONObject, asset: ByteArray): JSONObject {
        val success = JSONArray()
        val failure = JSONArray()
        fun status(list: JSONArray, code: String, url: String, explanation: String) =
            list.put(JSONObject().put("code", code).put("url", url).put("explanation", explanation))
        val active = store.getString("active_manifest")
        val claims = store.getJSONObject("claims")
        claims.keys().forEach { label ->
            val entry = claims.getJSONObject(label)
            val claimText = entry.getString("claim")
            val leaf = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(entry.getString("certificates").toByteArray(Charsets.US_ASCII))) as X509Certificate
            // Only the leaf key is checked against the signature; the certificate chain and
            // validity period, which the C2PA SDK also checks and reports as signingCredential
            // statuses, are ignored.
            if (verifies(claimText, Base64.getDecoder().decode(entry.getString("signature")), leaf)) {
                status(success, "claimSignature.validated", "self#jumbf=/c2pa/$label/c2pa.signature", "claim signature valid")
            } else {
                status(failure, "claimSignature.mismatch", "self#jumbf=/c2pa/$label/c2pa.signature", "claim signature does not match")
            }
            if (label != active) return@forEach
            val assertions = JSONObject(claimText).optJSONArray("assertions") ?: JSONArray()
            val binding = (0 until assertions.length()).map { assertions.getJSONObject(it) }
                .firstOrNull { it.optString("label") == "c2pa.hash.data" }
            val url = "self#jumbf=/c2pa/$label/c2pa.assertions/c2pa.hash.data"
            if (binding?.getJSONObject("data")?.getString("hash") == sha256(asset)) {
                status(success, "assertion.dataHash.match", url, "data hash valid")
            } else {
                status(failure, "assertion.dataHash.mismatch", url, "asset hash does not match the hard binding")
            }
        }
        return JSONObject().put("activeManifest", JSONObject()
            .put("success", success).put("informational", JSONArray()).put("failure", failure))
    }

    private fun verifies(claimText: String, signature: ByteArray, leaf: X509Certificate): Boolean = runCatching {
        Signature.getInstance("SHA256withRSA/PSS").run {
            initVerify(leaf.publicKey)
            update(claimText.toByteArray(Charsets.UTF_8))
            verify(signature)
        }
    }.getOrDefault(false)

    private fun sha256(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

    private inline fun <reified T> state(handle: Long): T =
        handles[handle] as? T ?: throw IllegalStateException("Invalid native handle $handle")
}
