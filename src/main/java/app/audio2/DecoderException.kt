/*
 * Base checked failure type that video decoding code raises and callers catch.
 */
package app.audio2

open class DecoderException(message: String, cause: Throwable?)
    : Exception(message, cause)
