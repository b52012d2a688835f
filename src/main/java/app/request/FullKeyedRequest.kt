/*
 * Carries a payload with two required Combiners and an optional third, implementing
 * ExtendedKeyedRequest with no added logic.
 */
package app.request

import app.interop.listeners.Combiner

class FullKeyedRequest(
    val payload: Any,
    override val first: Combiner,
    override val second: Combiner,
    override val third: Combiner? = null
) :
    ExtendedKeyedRequest
