/*
 * Computes a value lazily under the object lock and caches the outcome, success or failure, for
 * later calls. After cancel, resolve returns null, even if a result was already cached.
 */
package app.layer2

class DeferredValue(prepare: () -> Any?) {
    var prepare: (() -> Any?)? = prepare
    var result: kotlin.Result<Any?>? = null
    var cancelled = false

    @Synchronized
    fun peekValue(): Any? = result?.getOrNull()

    @Synchronized
    fun resolve(): Any? {
        if (cancelled) return null
        result?.let {
            return it.getOrThrow()
        }
        val prepareFn = checkNotNull(prepare) { "Required value was null." }
        prepare = null
        val prepareResult = runCatching { prepareFn() }
        result = prepareResult
        return prepareResult.getOrThrow()
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        prepare = null
    }
}
