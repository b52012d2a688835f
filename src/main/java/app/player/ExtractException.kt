/*
 * Thrown by AudioDecoder.feedInput when reading or queueing a sample fails.
 */
package app.player

class ExtractException(message: String): Exception(message) {
}
