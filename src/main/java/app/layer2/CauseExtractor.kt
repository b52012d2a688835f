/*
 * Returns a throwable's direct cause, or null when it has none.
 */
package app.layer2

object CauseExtractor : (Throwable) -> Throwable? {

    /**
     * Returns the cause.
     */
    override fun invoke(it: Throwable): Throwable? = it.cause
}
