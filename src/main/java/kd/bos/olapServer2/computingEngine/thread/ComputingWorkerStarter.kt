/*
 * reset arms the starter for one task. From then on, each canContinue poll after a 20 ms delay may
 * launch one worker, taking resources from index 1 upward. waitWorkersAndClose disarms the
 * starter, waits for the workers that actually started, and rethrows the first recorded failure.
 * Before reset, _nextWorker equals resources.size, so no worker can start.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask

/**
 * Pushed onto the OlapContext while tasks run. When a running task polls canContinue, it starts one more worker
 * on the computing pool, up to one per private resource, each running the current task with its own resource.
 */
internal class ComputingWorkerStarter(
    private val ctx: ComputingContext,
    private val resources: Array<ComputingResourceContainer>
) : IContinueToken {
    /**
     * This is volatile so that every polling thread sees a failure at once and stops.
     */
    @Volatile
    var firstException: Exception? = null

    /**
     * The enclosing token is captured at construction, so its cancellation also stops every poll.
     */
    private val _parentToken: IContinueToken = CancellableToken.continueToken
    /**
     * Each job pairs a claim flag with its future. Whichever side sets the flag first decides
     * whether the job runs.
     */
    private val _jobs = ArrayList<Pair<AtomicBoolean, Future<*>>>()
    private var _task: ComputingTask? = null
    private var _context: OlapContext? = null
    /**
     * canContinue reads this without the lock, and startWorker rechecks it under the lock.
     */
    @Volatile
    private var _nextWorker = resources.size
    /**
     * This stays at MAX_VALUE until reset, so no worker starts before a task is set.
     */
    private var _nextStartTimeStamp = Long.MAX_VALUE

    fun reset(task: ComputingTask) {
        synchronized(this) {
            _task = task
            _context = OlapContext.currentContext
            _jobs.clear()
            // Index 0 is never given to a worker; workers use indexes 1 through size-1.
            _nextWorker = 1
            // workerStartDelay is 20,000,000 ns, that is 20 ms, counted from reset.
            _nextStartTimeStamp = System.nanoTime() + workerStartDelay
        }
    }

    override fun canContinue(): Boolean {
        if (firstException != null || !_parentToken.canContinue()) {
            return false
        }
        // At most one worker starts per poll, and the timestamp is not advanced afterwards. For
        // example, with 4 resources, up to 3 workers start on the first three polls after the
        // delay.
        if (_nextWorker < resources.size && System.nanoTime() > _nextStartTimeStamp) {
            startWorker()
        }
        return true
    }

    private fun startWorker() {
        synchronized(this) {
            val task = _task ?: return
            if (_nextWorker >= resources.size) return
            val res = resources[_nextWorker++]
            val context = _context
            val claimed = AtomicBoolean(false)
            val future = ComputingTask.executor.submit {
                // A job that close claims first never runs its task.
                if (claimed.compareAndSet(false, true)) {
                    // The worker runs under the context captured at reset, so it sees the caller's
                    // OlapContext.
                    OlapContext.newContext(context) { runWorker(task, res) }
                }
            }
            _jobs.add(claimed to future)
        }
    }

    private fun runWorker(task: ComputingTask, res: ComputingResourceContainer) {
        try {
            task.executeJob(res, ctx)
        } catch (ex: Exception) {
            synchronized(this) {
                // The first failure cancels the context's cancellable so the other runs stop. Only
                // that first exception is kept.
                OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
                if (firstException == null) firstException = ex
            }
        }
    }

    /**
     * Waits for the started workers (a worker not yet running is dropped), then rethrows the first failure.
     */
    fun waitWorkersAndClose() {
        // Clearing the task and setting _nextWorker to the resource count blocks further starts
        // before the job list is copied.
        val jobs = synchronized(this) {
            _task = null
            _nextWorker = resources.size
            ArrayList(_jobs)
        }
        for ((claimed, future) in jobs) {
            // If the claim succeeds here, the job had not begun and is dropped. Otherwise this
            // waits for the running job.
            if (!claimed.compareAndSet(false, true)) {
                future.get()
            }
        }
        // This throws only after every started worker has finished.
        firstException?.let { throw it }
    }

    companion object {
        private const val workerStartDelay = 20_000_000L
    }
}
