/*
 * Describes what the C2PA integration supports: readable and writable MIME types, signing
 * algorithms, and whether cancellation reaches native code, with defaults for platform, spec
 * version and algorithms.
 */
package app.c2pa

/**
 * Capabilities of the C2PA integration.
 */
data class C2paCapabilities(
  val platform: String = "android",
  val sdkVersion: String,
  val specVersion: String = "2.4",
  val readMimeTypes: List<String>,
  val writeMimeTypes: List<String>,
  val signingAlgorithms: List<String> = listOf("ps256"),
  val nativeCancellation: Boolean = false,
) {
  /**
   * The text uses the name PfC2paCapabilities, not the class name, so logs show that prefix.
   */
  override fun toString(): String =
    "PfC2paCapabilities(platform=$platform, sdkVersion=$sdkVersion, specVersion=$specVersion, " +
      "readMimeTypes=$readMimeTypes, writeMimeTypes=$writeMimeTypes, signingAlgorithms=$signingAlgorithms, " +
      "nativeCancellation=$nativeCancellation)"
}
