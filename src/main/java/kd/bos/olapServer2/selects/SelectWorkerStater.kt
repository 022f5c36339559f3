/*
 * Starts query workers in timed batches while it is being polled as a continue token. canContinue
 * forwards to the parent token and runs a timing check only once its skip counter reaches zero. If
 * the scheduled time has passed, it submits a batch of jobs from jobProvider to
 * ComputingTask.executor. Once the provider returns null, scheduling moves to Long.MAX_VALUE.
 * waitWorkers joins the started futures afterwards.
 */
package kd.bos.olapServer2.selects

import java.util.concurrent.Callable

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor

/**
 * 查询工作线程启动器
 */
internal class SelectWorkerStater(private val jobProvider: () -> (() -> Unit)?) : IContinueToken {

    /**
     * Values are milliseconds, later multiplied by 1000000 for nanoTime. By default the first
     * batch comes 500 ms after construction, then batches follow 50 ms apart, with 12 workers each
     * (limit 64).
     */
    companion object {
        //默认设置，计算线程池预热时第一次创建的时间
        val selectThreadStartTimeConfigItem=OlapConfigItem.OlapConfigLongTypeItem("Query_ThreadStartTime", 500L, 1, Long.MAX_VALUE)
        //默认设置，每个批次间，计算线程检测的间隔
        val selectThreadNextTimeConfigItem=OlapConfigItem.OlapConfigLongTypeItem("Query_ThreadNextTime", 50L, 1, Long.MAX_VALUE)
        //默认设置，每个批次中，计算线程的个数
        val selectThreadCountEachTimeConfigItem=OlapConfigItem.OlapConfigLongTypeItem("Query_ThreadCountEachTime", 12L, 1, 64)

        private val selectThreadStartTime: Long
            get() = selectThreadStartTimeConfigItem.value
        private val selectThreadNextTime: Long
            get() = selectThreadNextTimeConfigItem.value
        private val selectThreadCountEachTime: Long
            get() = selectThreadCountEachTimeConfigItem.value
    }

    /**
     * 父级令牌
     */
    private val _parentToken: IContinueToken

    /**
     * 下次生效时间
     */
    private var _nextStartTimeStamp: Long

    /**
     * 正在执行线程
     */
    private val _jobs: ArrayList<OlapThreadPoolExecutor.OlapFutureTask<Unit>> = arrayListOf()

    /**
     * 尚未继续检查的次数
     */
    private var _checkCount: Int = CancellableToken.skippedCheckCycle

    /**
     * 测试当前任务是否可以继续
     */
    override fun canContinue(): Boolean {
        //父级检查，或者达到检查次数
        if (this._parentToken.canContinue()) {
            // Each parent-approved call counts down. Only when the counter reaches zero, or the
            // parent refuses, does the timing check below run.
            this._checkCount--
            if (this._checkCount > 0) {
                return true
            }
        }
        //重置检查次数
        this._checkCount = CancellableToken.skippedCheckCycle

        //检查是否到达了新批次进入的时间
        val currentStamp = System.nanoTime()
        if (currentStamp > this._nextStartTimeStamp) {
            //启动新批次线程
            for (i in 0..selectThreadCountEachTime - 1) {
                // Every iteration asks the provider once. The last call decides the next batch
                // time.
                this.startWorker()
            }
        }
        return true
    }

    private fun startWorker() {
        // A returned job is submitted, its future kept, and the next batch set
        // selectThreadNextTime ms ahead. A null from the provider leads to the else branch.
        this._nextStartTimeStamp = if (this.jobProvider()?.let { _jobs.add(ComputingTask.executor.submit(Callable(it)) as OlapThreadPoolExecutor.OlapFutureTask<Unit>) } != null) System.nanoTime() + selectThreadNextTime * 1000000 else {
            //没有任务了，不再开启新线程
            this._checkCount = Int.MAX_VALUE
            Long.MAX_VALUE
        }
    }

    /**
     * 等待子级任务结束
     */
    fun waitWorkers() {
        for (job in this._jobs) {
            // Only futures marked isStarting are joined. Per the Future contract, get blocks and
            // rethrows a job failure wrapped in ExecutionException.
            if (job.isStarting) {
                job.get()
            }
        }
        CancellableToken.continueToken.canContinue()
    }

    init {
        // Parent token comes from the current OlapContext, or the global token when none is set.
        this._parentToken = OlapContext.tryGetContext(IContinueToken::class.java)
                ?: CancellableToken.continueToken
        this._nextStartTimeStamp = System.nanoTime() + selectThreadStartTime * 1000000
    }
}
