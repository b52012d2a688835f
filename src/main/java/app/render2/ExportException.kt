package app.render2

/**
 * An export that cannot go on: no video track, a decoder or GL timeout, or a cancel.
 */
class ExportException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
