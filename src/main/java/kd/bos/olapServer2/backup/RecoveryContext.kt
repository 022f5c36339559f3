/*
 * Shares one lazily opened CubeWorkspace and one fixed thread pool across a cube's recovery steps.
 * Callers submit tasks, call waitTasks to block on every future and then check the cancel token,
 * and finally close to stop the pool and the workspace.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kotlin.math.min

class RecoveryContext(val cubePath: String,val cubeName: String) : Closeable {


    private var _cubeWorkspace : CubeWorkspace? = null
    val cubeWorkspace : CubeWorkspace
    get() {
        // Opened from cubePath on first read and cached, so close only closes a workspace that was
        // opened.
        return this._cubeWorkspace ?: CubeWorkspace(cubePath).also {
            this._cubeWorkspace = it
        }
    }

    fun getRealWorkspace(partitionName : String) : AbstractCubeWorkspace {
        return this.cubeWorkspace.partitionWorkspaces.getOrCreate(partitionName)
    }


    private val _tasks = ArrayList<Future<*>>()
    private val _executor : ExecutorService by lazy {
        Executors.newFixedThreadPool(this.threadSize)
    }

    /**
     * Read once, when the pool is first created: a largest partition size of 3 with 16 processors
     * gives 3 threads, and no opened workspace gives min(processors, 8).
     */
    private val threadSize : Int get() {
        val partitionSize = _cubeWorkspace?.partitionWorkspaces?.getMaxPartitionSize() ?: -1
        return if (partitionSize > 0) min(partitionSize, availableProcessors)
                else min(availableProcessors, 8)
    }

    fun submitTask(task: () -> Unit){
        val mainOlapContext = OlapContext.currentContext
        // The caller's OlapContext is captured before submitting and handed to newContext on the
        // worker thread; the error is wrapped with the cube name prefixed.
        this._tasks.add(this._executor.submit {
            OlapContext.newContext(mainOlapContext,{
                task()
            },{
                // 通过 cancel 标记异常，不再向外抛出
                val newException = RuntimeException("$cubeName,${it.message}", it)
                OlapContext.tryGetContext(ICancellable::class.java)?.cancel(newException)
            })
        })
    }

    fun waitTasks(){
        this._tasks.forEach { it.get() }
        CancellableToken.continueToken.canContinue()
    }

    private var _isClosed = false

    override fun close() {
        if (!this._isClosed) {
            this._executor.shutdown()
            // Waits at most five seconds for running tasks; _isClosed makes a repeated close do
            // nothing.
            this._executor.awaitTermination(5, TimeUnit.SECONDS)
            this._cubeWorkspace?.close()
            this._isClosed = true
        }
    }

}
