/*
 * Runs suspend blocks as cancellable coroutines keyed by operation id. A caller first registers an
 * id with newOperationId, then passes it to runOperation. Completion is reported only by the
 * coroutine that removes its own map entry, so each operation reports at most once.
 * cancelOperation may run before or after the job is attached.
 */
package app.c2pa

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Cancellable operation coordinator for the module.
 */
class OperationCoordinator {

  /**
   * The flags are volatile because the launching thread, the coroutine and cancelling callers all
   * read and write them.
   */
  private class Operation {
    @Volatile var job: Job? = null
    @Volatile var cancelled: Boolean = false
    @Volatile var finished: Boolean = false
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val operations = ConcurrentHashMap<String, Operation>()

  /**
   * Runs [block] for [operationId]; calls [completion] with success or failure.
   * Cancellation forwards to the underlying Job.
   */
  fun <T> runOperation(
    operationId: String,
    block: suspend () -> T,
    completion: (Result<T>) -> Unit,
  ) {
    // An id that was never registered, or is already removed, starts nothing and never calls
    // completion.
    val operation = operations[operationId] ?: return

    // UNDISPATCHED runs the block on the caller's thread until it first suspends, so it may finish
    // before the code below runs.
    val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
      val result = runCatching {
        coroutineContext.ensureActive()
        // Catches a cancel that arrived before the job was attached.
        if (operation.cancelled) throw CancellationException("Operation was cancelled.")
        block()
      }

      // The remove succeeds only for this exact operation instance, so a block that finished is
      // reported once.
      if (operations.remove(operationId, operation)) {
        if (!operation.finished) {
          operation.finished = true
          completion(result)
        }
      }
    }

    // If nothing registered or it already finished, the completion is governed
    // by this same coroutine; otherwise register the job for cancellation.
    if (operations[operationId] === operation && !operation.finished) {
      // Attaching the job after launch leaves a gap, so the flag is checked again to catch a
      // cancel that arrived in between.
      operation.job = job
      if (operation.cancelled) {
        job.cancel(CancellationException("Operation was cancelled."))
      }
    } else {
      job.cancel()
    }
  }

  fun cancelOperation(operationId: String): Boolean {
    val operation = operations[operationId] ?: return false
    operation.cancelled = true
    operation.job?.cancel(CancellationException("Operation was cancelled."))
    return true
  }

  fun cancelAll() {
    // Flags are set before the scope is cancelled, so a later check in runOperation also sees the
    // cancellation.
    operations.values.forEach { it.cancelled = true }
    scope.cancel(CancellationException("Operation coordinator was closed."))
  }

  fun newOperationId(): String {
    while (true) {
      val operationId = UUID.randomUUID().toString()
      // putIfAbsent retries on a clash, so two operations never share an id.
      if (operations.putIfAbsent(operationId, Operation()) == null) return operationId
    }
  }
}
