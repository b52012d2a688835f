/*
 * Robolectric tests that start each C2PA operation with a pigeon host message, which answers with
 * an operation handle and later reports progress, completion or failure through messages sent back
 * to Dart. setUp registers the generated plugins and replaces the Dart side with a handler that
 * records the first argument of each outgoing message in sent. run starts an operation and waits
 * until sent holds a completion or failure with its id; the sign and read helpers build on it. The
 * tests cover capabilities, signing and reading, tampering, AI ingredients, original-media
 * materialization and cancellation.
 */
package c2pa.pigeon

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.DartSide
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives the C2PA plugin as Dart does: pigeon messages in, FlutterApi calls out, all through the codec. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class C2paPluginTest {
  private val codec = C2paMessageCodec()
  /**
   * A copy-on-write list lets the any and first scans iterate while the handler keeps appending
   * events.
   */
  private val sent = CopyOnWriteArrayList<Any?>()
  private lateinit var engine: FlutterEngine
  private lateinit var dir: File

  @Before
  fun setUp() {
    AndroidKeyStoreProvider.install()
    val app = RuntimeEnvironment.getApplication()
    dir = File(app.cacheDir, "c2pa").apply { mkdirs() }
    engine = FlutterEngine(app)
    GeneratedPluginRegistrant.registerWith(engine)
    // Every outgoing message is decoded and its first argument kept, then answered with an empty
    // list as a successful void reply.
    engine.dartExecutor.setDartSide { _, message, reply ->
      sent += (codec.decodeMessage(message) as List<*>)[0]
      reply.reply(codec.encodeMessage(listOf<Any?>()))
    }
  }

  /**
   * Idles for up to 30,000 until the condition holds. On timeout the failure message lists
   * everything sent so far.
   */
  private fun await(done: () -> Boolean) = check(DartSide.idleUntil({ done() }, 30_000)) { "timed out; sent=$sent" }

  /**
   * A null arg becomes an empty argument list through listOfNotNull, and the first element of the
   * reply list is the result. idle = false passes -1 as the timeout instead of 30_000.
   */
  private fun call(method: String, arg: Any?, idle: Boolean = true) = DartSide(engine).timeout(if (idle) 30_000 else -1)
    .call("dev.flutter.pigeon.pf_flutter_c2pa.NativeC2paHostApi.$method", codec.encodeMessage(listOfNotNull(arg))) { codec.decodeMessage(it) } as List<*>

  /**
   * Only completion and failure events yield an id here. Progress events and anything else map to
   * null, so run never stops on a progress event.
   */
  private fun idOf(event: Any?): String? = when (event) {
    is ReadCompletion -> event.operationId
    is SignCompletion -> event.operationId
    is NativeOriginalMediaCompletion -> event.operationId
    is NativeC2paFailure -> event.operationId
    else -> null
  }

  /** Starts an operation and waits for its completion or failure. */
  private fun run(method: String, request: Any): Any? {
    // The first reply element is the handle whose id the later events carry.
    val id = (call(method, request)[0] as OperationHandle).operationId
    await { sent.any { idOf(it) == id } }
    // sent keeps events from earlier operations in the same test, so events are matched by id and
    // the first match is returned.
    return sent.first { idOf(it) == id }
  }

  /**
   * Writes a 16 x 16 solid red JPEG into the test directory.
   */
  private fun jpeg(name: String): File = File(dir, name).apply {
    val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
  }

  /**
   * The booleans go in positionally as onlyAi, ai and a fixed false. The cast fails if the
   * operation ended in a failure instead of a completion.
   */
  private fun sign(source: File, name: String, ingredients: List<File> = emptyList(), ai: Boolean = false, onlyAi: Boolean = false) =
    run("startSignFile", PathSignRequest(source.path, File(dir, name).path, ingredients.map { it.path }, onlyAi, ai, false))
      as SignCompletion

  private fun read(file: File, verify: Boolean = false) =
    run(if (verify) "startVerifyFile" else "startReadFile", PathReadRequest(file.path))

  @Test
  fun capabilitiesAnswerWithFormatsAndAlgorithm() {
    val caps = call("capabilities", null)[0] as NativeC2paCapabilities
    assertEquals("android", caps.platform)
    assertTrue("image/jpeg" in caps.readMimeTypes && "video/mp4" in caps.writeMimeTypes)
    assertEquals(listOf("ps256"), caps.signingAlgorithms)
  }

  @Test
  fun signedCopyReadsBackValidAndUnsignedReadsNotPresent() {
    val photo = jpeg("photo.jpg")
    val signed = sign(photo, "signed.jpg").result!!
    // Comparing pairs lets one assertion cover both presence and integrity.
    assertEquals("embedded" to "valid", signed.presence to signed.integrityState)
    // distinct keeps the first-seen order, so this also checks the order in which the phases were
    // reported.
    assertEquals(
      listOf("validating", "preparing", "addingIngredients", "signing", "verifying", "finalizing"),
      sent.filterIsInstance<Progress>().map { it.phase }.distinct()
    )
    val read = (read(File(dir, "signed.jpg")) as ReadCompletion).result
    assertEquals("embedded" to "valid", read.presence to read.integrityState)
    assertFalse(read.hasAiGeneratedContent)
    assertTrue(read.validationStatuses.any { it.code == "claimSignature.validated" })
    val unsigned = (read(photo) as ReadCompletion).result
    assertEquals("none" to "notPresent", unsigned.presence to unsigned.integrityState)
    // A second sign onto the same destination without overwrite is refused.
    assertEquals("destinationExists", (run("startSignFile", PathSignRequest(photo.path, File(dir, "signed.jpg").path,
      emptyList(), false, false, false)) as NativeC2paFailure).code)
  }

  @Test
  fun tamperedCopyFailsVerification() {
    sign(jpeg("photo.jpg"), "signed.jpg")
    val signed = File(dir, "signed.jpg")
    assertEquals("valid", ((read(signed, verify = true)) as ReadCompletion).result.integrityState)
    // Adds one to byte 20, which changes the content without changing its length.
    signed.writeBytes(signed.readBytes().also { it[20] = (it[20] + 1).toByte() })
    // A plain read still completes and reports invalid, whereas verify turns the same state into a
    // validationFailed failure.
    assertEquals("invalid", (read(signed) as ReadCompletion).result.integrityState)
    assertEquals("validationFailed", (read(signed, verify = true) as NativeC2paFailure).code)
  }

  @Test
  fun aiContentIsFoundThroughIngredientsAndNonAiIngredientsAreDropped() {
    val plain = jpeg("plain.jpg")
    // The same unsigned photo is signed twice, once marked as AI-generated and once not.
    sign(plain, "ai.jpg", ai = true)
    sign(plain, "human.jpg")
    // With onlyAi set, the composed result still reports AI content, which comes from the
    // AI-marked ingredient.
    val composed = sign(jpeg("base.jpg"), "composed.jpg", listOf(File(dir, "ai.jpg"), File(dir, "human.jpg")), onlyAi = true)
    assertTrue(composed.result!!.hasAiGeneratedContent)
    // Only unsigned or non-AI ingredients qualify none, so nothing is signed.
    assertNull(sign(jpeg("other.jpg"), "none.jpg", listOf(plain, File(dir, "human.jpg")), onlyAi = true).result)
    // When no ingredient qualifies there is no result and no output file.
    assertFalse(File(dir, "none.jpg").exists())
  }

  @Test
  fun originalMediaIsMaterializedAndVerifiedByDigest() {
    // 300,000 bytes cycling through every byte value.
    val photo = File(dir, "original.bin").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    // Lower-case hex SHA-256 of the whole file, the form the result is compared against.
    val sha = MessageDigest.getInstance("SHA-256").digest(photo.readBytes()).joinToString("") { "%02x".format(it) }
    fun request(length: Long?, digest: String?) = NativeOriginalMediaRequest(
      NativeOriginalMediaSourceType.LOCAL_FILE, "file://" + photo.path, File(dir, "out").path, length, digest)
    val media = (run("startMaterializeOriginal", request(null, null)) as NativeOriginalMediaCompletion).result
    // A local file is reported in place: the result's path is the source path, not a copy in the
    // out directory.
    assertEquals(NativeMaterializedOriginalMedia(photo.path, "localFile", photo.length(), sha), media)
    // Every progress event recorded so far reports the file's length as its total.
    assertEquals(setOf(photo.length()), sent.filterIsInstance<Progress>().map { it.total }.toSet())
    // An upper-case digest still matches, so the digest comparison ignores hex case.
    assertEquals(media, (run("startVerifyOriginal", request(photo.length(), sha.uppercase())) as NativeOriginalMediaCompletion).result)
    // A reversed digest has the right length but the wrong value, and it fails as
    // originalMediaMismatch.
    assertEquals("originalMediaMismatch", (run("startVerifyOriginal", request(photo.length(), sha.reversed())) as NativeC2paFailure).code)
    // A document URI is copied into the destination directory and fingerprinted there.
    val uri = Uri.parse("content://docs.example/document/7")
    // The shadow content resolver serves the photo's bytes for this URI.
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, photo.inputStream())
    val copy = (run("startMaterializeOriginal", NativeOriginalMediaRequest(NativeOriginalMediaSourceType.ANDROID_DOCUMENT,
      uri.toString(), File(dir, "out").path)) as NativeOriginalMediaCompletion).result
    assertEquals(listOf("androidDocument", photo.length(), sha), listOf(copy.resourceType, copy.byteLength, copy.sha256))
    assertEquals(File(dir, "out"), File(copy.path).parentFile)
    // An iOS photo source is rejected with invalidArgument.
    assertEquals("invalidArgument", (run("startMaterializeOriginal", NativeOriginalMediaRequest(
      NativeOriginalMediaSourceType.IOS_PHOTO, "ph://1", File(dir, "out").path)) as NativeC2paFailure).code)
  }

  @Test
  fun cancelledOperationFailsAsCancelled() {
    val photo = jpeg("photo.jpg")
    // Sent with idle = false, like the cancel below. The test expects the cancel to land before
    // signing ends.
    val handle = call("startSignFile", PathSignRequest(photo.path, File(dir, "signed.jpg").path, emptyList(), false, false, false), idle = false)[0] as OperationHandle
    // cancel replies with a list holding a single null.
    assertEquals(listOf(null), call("cancel", handle.operationId, idle = false))
    await { sent.any { idOf(it) == handle.operationId } }
    assertEquals("cancelled", (sent.first { idOf(it) == handle.operationId } as NativeC2paFailure).code)
    // A cancelled sign leaves no output file behind.
    assertFalse(File(dir, "signed.jpg").exists())
  }
}
