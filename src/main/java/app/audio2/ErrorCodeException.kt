/*
 * Decoder failure that also carries the numeric error code reported by the codec.
 */
package app.audio2

class ErrorCodeException(val code: Int, message: String, cause: Throwable?)
    : DecoderException(message, cause)
