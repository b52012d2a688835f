/*
 * Wraps any failure raised while AudioDecoder.extractFrame queues input samples.
 */
package app.audio2

internal class AudioExtractException(message: String) : Exception(message)
