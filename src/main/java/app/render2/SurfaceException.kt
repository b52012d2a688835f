/*
 * Open base exception holding a message and optional cause; ErrorCodeException extends it.
 */
package app.render2

open class SurfaceException(
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
