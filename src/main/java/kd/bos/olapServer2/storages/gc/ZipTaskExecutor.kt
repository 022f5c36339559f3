/*
 * Runs work for a subclass on one pool shared by all instances, driven by a pending task counter.
 * submit adds to the counter and starts a worker only when the counter was zero. The worker calls
 * runCore and subtracts one per call until the counter reaches zero or the executor is closed.
 * Subclasses supply onSubmit, runCore and onError, and runCore receives the lock that close waits
 * on.
 */
package kd.bos.olapServer2.storages.gc

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

internal abstract class ZipTaskExecutor<TContext> {

    companion object {
        /**
         * Has one core thread that may time out, at most availableProcessors threads and a queue
         * of 8; when the pool is full, CallerRunsPolicy runs the task on the submitting thread.
         */
        private val taskExecutor = ThreadPoolExecutor(
            1,
            availableProcessors,
            5L, TimeUnit.SECONDS,
            LinkedBlockingQueue(8),
            DefaultThreadFactory("zipThread-"),
            ThreadPoolExecutor.CallerRunsPolicy()).apply { allowCoreThreadTimeOut(true) }
    }

    private val _taskCount = AtomicLong()
    private val _runCoreLock = ReentrantLock()
    @Volatile
    private var _isClosed = false

    val isClosed get() = this._isClosed

    fun submit(context: TContext, count: Long) {
        // Example: submit(ctx, 3) on an idle executor sees 0, starts one worker and leads to three
        // runCore calls unless more work is added.
        val oldTaskCount = this._taskCount.getAndAdd(count)
        this.onSubmit(context, oldTaskCount, count)
        if (oldTaskCount == 0L) {
            taskExecutor.submit {
                this.run(context)
            }
        }
    }

    protected abstract fun onSubmit(context: TContext, oldTaskCount: Long, newTaskCount: Long)
    protected abstract fun runCore(context: TContext, runLock: Lock)
    protected abstract fun onError(context: TContext, ex: Throwable)

    private fun run(context: TContext) {
        try {
            var taskCount = this._taskCount.get()
            // Closing stops the loop between runCore calls and leaves the remaining count as it
            // is.
            while (taskCount > 0L && !this._isClosed) {
                if (!this._isClosed) {
                    this.runCore(context, this._runCoreLock)
                    taskCount = this._taskCount.decrementAndGet()
                }
            }
        } catch (ex: Throwable) {
            // The count is dropped, so the next submit starts a worker again.
            this._taskCount.set(0L)
            this.onError(context, ex)
        }
    }

    fun close() {
        if (this._isClosed) return
        this._isClosed = true
        // waits for a running runCore to release the lock
        this._runCoreLock.withLock { }
    }
}
