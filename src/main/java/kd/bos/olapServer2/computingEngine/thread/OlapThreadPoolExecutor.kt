/*
 * Runs submitted work on daemon threads and lets callers see whether a task has begun. Both
 * newTaskFor overrides wrap the work in OlapFutureTask, so submit returns one. beforeExecute sets
 * its isStarting flag on the pool thread just before the body runs.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.availableProcessors

/**
 * A pool of daemon threads; submit returns an OlapFutureTask that tells whether a thread has taken it.
 */
class OlapThreadPoolExecutor(threadNamePrefix: String) : ThreadPoolExecutor(
    availableProcessors, availableProcessors * 4, 60L, TimeUnit.SECONDS,
    LinkedBlockingQueue<Runnable>(), DefaultThreadFactory(threadNamePrefix)
) {
    init {
        // Core threads also end after 60 idle seconds, so an idle pool holds no threads.
        allowCoreThreadTimeOut(true)
    }

    override fun <T> newTaskFor(callable: Callable<T>): RunnableFuture<T> = OlapFutureTask(callable)

    /**
     * The Runnable is turned into a callable that returns value, so it gets the same task type.
     */
    override fun <T> newTaskFor(runnable: Runnable, value: T): RunnableFuture<T> = OlapFutureTask(Executors.callable(runnable, value))

    /**
     * Work passed to execute directly is not an OlapFutureTask and is left unmarked.
     */
    override fun beforeExecute(t: Thread, r: Runnable) {
        (r as? OlapFutureTask<*>)?.isStarting = true
        super.beforeExecute(t, r)
    }

    class OlapFutureTask<T>(callable: Callable<T>) : FutureTask<T>(callable) {
        /**
         * Set once a pool thread has started it; a task never started needs no wait.
         */
        @Volatile
        var isStarting: Boolean = false
            internal set
    }
}

class DefaultThreadFactory(private val namePrefix: String) : ThreadFactory {
    private val _number = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread = Thread(r, namePrefix + _number.getAndIncrement()).apply {
        isDaemon = true
    }
}
