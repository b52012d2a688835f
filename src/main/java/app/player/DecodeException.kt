/*
 * Thrown by AudioDecoder.decodeOutput when decoding or writing output fails.
 */
package app.player

class DecodeException(message: String): Exception(message) {
}
