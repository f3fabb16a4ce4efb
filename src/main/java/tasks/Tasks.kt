/*
 * Runs callables on an executor as Tasks backed by CompletableFuture, and delivers completion to a
 * handler on another executor. continueWith fires whether the callable succeeded or failed. The
 * handler decides what to do by reading result.
 */
package tasks

import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object Tasks {
    var keepDefaultExecutor = false
    val fallbackExecutor: Executor = Executors.newCachedThreadPool()

    fun <T> call(executor: Executor, callable: Callable<T>) =
        Task(CompletableFuture.supplyAsync({ callable.call() }, executor))
}

object TaskExecutors {
    val defaultExecutor: Executor = Executors.newSingleThreadExecutor()
}

class Task<T>(private val future: CompletableFuture<T>) {
    // The callable's result; throws its failure.
    val result: T
        get() = future.join()

    fun continueWith(handler: (Task<T>) -> Unit, executor: Executor) {
        // The handler gets the Task rather than the value, so the same path serves both success
        // and failure.
        future.whenCompleteAsync({ _, _ -> handler(this) }, executor)
    }
}
