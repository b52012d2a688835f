/*
 * Holds a payload with a required first Combiner and an optional second one. Its fallback is
 * RequestDefaults.defaultCombiner(), evaluated once when the instance is built.
 */
package app.request

import app.interop.listeners.Combiner

class BasicKeyedRequest(val payload: Any, override val first: Combiner, override val second: Combiner? = null) :
    KeyedRequest {
    override val fallback: Combiner = RequestDefaults.defaultCombiner()
}
