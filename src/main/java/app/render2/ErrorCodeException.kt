/*
 * A SurfaceException that also carries an integer error code.
 */
package app.render2

class ErrorCodeException(
    val errorCode: Int,
    message: String,
    cause: Throwable?,
) : SurfaceException(message, cause)
