package app.layer2

/** Blocks until an owner's resource reports ready; throws when cancelled, interrupted or timed out. */
internal interface ReadyWaiter {
    fun awaitReady(
        ownerId: String,
        isReady: () -> Boolean,
        isCancelled: () -> Boolean,
    )
}
