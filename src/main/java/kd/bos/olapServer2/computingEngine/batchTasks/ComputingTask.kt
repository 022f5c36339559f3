package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor

/**
 * One step of the task chain. executeJob runs on the calling thread and on the parallel workers, each with its
 * own resource container, so a task shares its work out through its sources.
 */
abstract class ComputingTask : Closeable {
    @Volatile
    var isClosed: Boolean = false
        private set

    var nextTask: ComputingTask? = null

    open fun onStarting() {
    }

    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        if (!isClosed) {
            executeJobCore(res, ctx)
        }
    }

    protected abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    protected open fun closeCore() {
    }

    override fun close() {
        if (!isClosed) {
            isClosed = true
            closeCore()
        }
    }

    open fun getName(): String = javaClass.simpleName

    override fun toString(): String = getName()

    companion object {
        val executor: OlapThreadPoolExecutor by lazy { OlapThreadPoolExecutor("computingThread-") }
    }
}

/**
 * Runs its tasks as one step of the chain.
 */
class GroupComputingTask(private val tasks: Array<ComputingTask>) : ComputingTask() {
    override fun onStarting() {
        super.onStarting()
        tasks.forEach { it.onStarting() }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        for (task in tasks) {
            task.executeJob(res, ctx)
        }
    }

    override fun closeCore() {
        tasks.forEach { it.close() }
    }

    override fun getName(): String = tasks.joinToString(",", "[", "]") { it.getName() }
}
