/*
 * Collects tasks during a scope on one thread and runs them in parallel on a shared cached thread
 * pool when the scope joins or closes. begin binds a new manager with a fresh id to the calling
 * thread, put queues work only while a manager is bound, and join submits the tasks, waits for
 * them and unbinds the manager. A single spare task list is recycled between managers to avoid
 * allocating a new one each time.
 */
package kd.bos.olapServer2.common

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ParallelTaskManager(private val tranId: Long) : Closeable {
    companion object {
        private val threadCurrentManager = ThreadLocal<ParallelTaskManager?>()
        private val lastTranId = AtomicLong(0)
        private val pool = Executors.newCachedThreadPool()
        private fun getTasks() = tasksCache.getAndSet(null) ?: arrayListOf()
        private fun releaseTasks(tasks: MutableList<() -> Unit>) {
            tasks.clear()
            tasksCache.compareAndSet(null, tasks)
        }

        @Suppress("CanBePrimaryConstructorProperty")
        private val tasksCache = AtomicReference<MutableList<() -> Unit>?>()
        fun begin(): ParallelTaskManager {
            val current = threadCurrentManager.get()
            // Only one manager may be bound per thread; a second begin before join throws.
            if (current != null) throw NotSupportedException()
            val newInstance = ParallelTaskManager(lastTranId.incrementAndGet())
            threadCurrentManager.set(newInstance)
            return newInstance
        }

        /**
         * 在当前上下文中，并行执行指定的任务。
         * @return 返回当前事务ID，如果没有事务则返回0
         */
        fun put(currentTranId: Long, action: () -> Unit): Long {
            val current = threadCurrentManager.get()
            return if (current == null) {
                action()
                0L
            } else {
                val tranId = current.tranId
                // The action is queued only when the caller's id differs from this manager's; when
                // they are equal it is neither queued nor run here. Ids start at 1, so the 0
                // returned above never collides with a real id.
                if (currentTranId != tranId) {
                    current.putTask(action)
                }
                tranId
            }
        }
    }

    private val _tasks = getTasks()
    private fun putTask(action: () -> Unit) {
        _tasks.add(action)
    }

    override fun close() {
        join()
    }

    fun join() {
        try {
            val futures = _tasks.map { pool.submit(Runnable(it)) }
            // Each task is waited on for up to 2592000 seconds (30 days); an exception from a task
            // surfaces through get, and the finally block still recycles the list and unbinds the
            // manager.
            futures.forEach { it.get(2592000L, TimeUnit.SECONDS) } //阻塞等待任务执行完成
        } finally {
            releaseTasks(_tasks)
            threadCurrentManager.set(null)
        }
    }
}
