/*
 * Wraps any failure raised while AudioDecoder.decodeFrame drains or writes decoded output.
 */
package app.audio2

internal class AudioDecodeException(message: String) : Exception(message)
