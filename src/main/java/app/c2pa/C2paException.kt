package app.c2pa

/**
 * Failure returned by the Android/C2PA integration.
 */
class C2paException(
  val code: String,
  override val message: String,
  cause: Throwable? = null,
) : Exception(message, cause) {
  val errorCode: String get() = code
}
