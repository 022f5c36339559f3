/*
 * Runs a fixed series of performance benchmarks in a temporary directory beside the database and
 * saves the measured throughputs as a JSON profile. The constructor checks free disk space, then
 * builds one data provider, one throughput record and one context, and every task shares them.
 * run() pushes a statistics context and runs these stages in order: write, update, query,
 * aggregate computing and fel computing. It then closes the provider's files and runs the CPU,
 * memory and IO stages before saving. Each stage reports its time-state item before it measures
 * anything. close() must be called afterwards to remove the temporary directory.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.max
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * When onlyUnitTest is true, data sizes, run counts and thread counts are smaller, and the
 * disk-space check is skipped.
 */
internal class BenchmarkTaskBuilder(private val databasePath:String, private val onlyUnitTest:Boolean):Closeable{

    /**
     * The number of records written by the write stage; the update stage touches updateCount
     * records.
     */
    private val dataCount= if (onlyUnitTest)50_000L else 60_000_000L
    private val updateCount= if (onlyUnitTest)10_000L else 30_000_000L

    /**
     * Written with odd digit grouping: 36_0000 is 360,000 items for the CPU stage.
     */
    private val smallDataCount= if (onlyUnitTest)36 else 36_0000

    /**
     * 3600_0000 is 36,000,000 items for the memory stage.
     */
    private val bigDataCount= if (onlyUnitTest)360 else 3600_0000

    //32G
    private val needSpaceSize=32L shl 30

    private val benchmarkRootPath:String

    private val dataProvider:BenchmarkDataProvider
    internal val ctx:BenchmarkContext
    private val benchmarkThroughput:BenchmarkThroughput
    /**
     * The disk-space check runs before anything is created on disk, so a failed check leaves
     * nothing to delete.
     */
    init{
        if(!onlyUnitTest){
            val rootFile= Paths.get(databasePath).toFile()
            val freeSpace= rootFile.freeSpace
            // Both figures are shifted right by 30 and shown in whole GB, so the fraction is
            // dropped: 20.9 GiB of free space appears as "20GB".
            if(freeSpace<needSpaceSize) {
                throw Res.getRuntimeException(
                    Res.NotEnoughDiskSpace,
                    "${freeSpace shr 30}GB",
                    "${needSpaceSize shr 30}GB"
                )
            }
        }

        // The order matters: the provider needs the temporary path, and the context needs both the
        // provider and the throughput record.
        benchmarkRootPath= FileTools.getTempPath(databasePath)
        dataProvider= BenchmarkDataProvider(benchmarkRootPath,onlyUnitTest)
        benchmarkThroughput=BenchmarkThroughput()
        ctx= BenchmarkContext(dataProvider,benchmarkThroughput)
    }

    /**
     * The context is popped in finally, so it is removed even when a stage throws; later stages
     * are then not run and no profile is saved.
     */
    fun run(){
        val context = StandardCommandStatistics.createCommandStatistics()
        try {
            OlapContext.push(context)
            writeBenchmarkTask()
            updateBenchmarkTask()
            queryBenchmarkTask()
            aggComputingBenchmarkRunTask()
            felComputingBenchmarkRunTask()
            //关闭所有的查询文件，准备运行 CPU，内存，IO 测试集
            dataProvider.close()
            cpuRunBenchmarkTask()
            memoryRunBenchmarkTask()
            ioRunBenchmarkTask()
            //将结果存入配置文件
            saveResult()
        } finally{
            OlapContext.pop(context)
        }
    }

    /**
     * The profile goes to <parent of databasePath>/olaplogs/profile/benchmark.profile, and any
     * existing file is overwritten with the serialized throughput record.
     */
    private fun saveResult(){
        ctx.reportTimeState(writeResult)
        val rootPath= Paths.get(databasePath).parent.toString()
        val dirPath= Paths.get(rootPath,"olaplogs","profile").toString()
        FileTools.autoMakeDir(dirPath)
        val json=JsonHelper.mapper.writeValueAsString(benchmarkThroughput)
        val file=Paths.get(dirPath,"benchmark.profile").toString()
        FileTools.writeToFile(json,file)
    }

    private fun writeBenchmarkTask(){
        ctx.reportTimeState(writeCube)
        val cubeBenchmarkTask= CubeBenchmarkTask(Res.CubeBenchmarkTaskName,ctx, dataCount)
        // Stores the records-per-second figure from one timed pass over dataCount records.
        benchmarkThroughput.writeTime=measureTaskThroughout(cubeBenchmarkTask,1)
    }

    private fun updateBenchmarkTask(){
        ctx.reportTimeState(updateCube)
        val updateBenchmarkTask= UpdateBenchmarkTask(Res.CubeBenchmarkTaskName,ctx,updateCount)
        benchmarkThroughput.updateTime=measureTaskThroughout(updateBenchmarkTask,1)
    }

    /**
     * Single-thread and multi-thread runs use the same command list and run count, so the two
     * results can be compared directly.
     */
    private fun queryBenchmarkTask(){
        val selectCommandInfos=dataProvider.selectCommandInfos
        val taskCount=selectCommandInfos.size
        val runCount=if(onlyUnitTest)5 else 200
        ctx.reportTimeState(signThreadSelect)
        benchmarkThroughput.queryThroughput= measureAverageThroughout(taskCount,runCount) {
            QueryBenchmarkTask(
                Res.QueryBenchmarkTaskName, selectCommandInfos[it], ctx
            )
        }
        ctx.reportTimeState(multiThreadSelect)
        // Every thread runs the full list of select commands, and the per-thread averages are
        // added together.
        benchmarkThroughput.multiQueryThroughput = commandMultiThread {
            measureAverageThroughout(taskCount,runCount) {
                QueryBenchmarkTask(
                    Res.QueryBenchmarkTaskName,
                    selectCommandInfos[it],
                    ctx
                )
            }
        }

    }

    /**
     * Averages the trimmed throughput of each task. For example, tasks giving 100, 200 and 300
     * give 200. taskCount must be at least 1 because the sum is divided by it.
     */
    private fun measureAverageThroughout(taskCount:Int,runCount:Int,createTask:(Int)->BenchmarkTask):Long{
        var throughput=0L
        for(i in 0 until taskCount){
            throughput += measureAverageThroughout(createTask(i),runCount)
        }
        return throughput/taskCount
    }

    /**
     * Creates all worker threads unstarted, then starts them all and joins them all. Each worker
     * builds its own task from its index and adds its result to a shared total. In unit tests the
     * thread count is half the processors with a minimum of one: 8 gives 4, and 1 gives max(1, 0)
     * = 1. The first failure is rethrown after every thread has finished.
     */
    private fun <T> commandMultiThread(createTask:(Int)->T,body:(T)->Long):Long{
        val threadArray=ArrayList<Thread>()
        val multiThroughout= AtomicLong()
        var exception:Throwable?=null
        val threadCount=if(onlyUnitTest)max(1, availableProcessors/2) else availableProcessors
        for(i in 0 until threadCount){
            // Read on the calling thread, so each worker runs inside a child of the caller's
            // context.
            val olapContext= OlapContext.currentContext
            val worker= thread (false) {
                OlapContext.newContext(olapContext, {
                    // 每个线程创建自己的任务并累加吞吐量
                    multiThroughout.addAndGet(body(createTask(i)))
                }) { e ->
                    synchronized(this@BenchmarkTaskBuilder) {
                        if (exception == null) {
                            exception = e
                        }
                    }
                    // Cancels the cancellable in the worker's context, if one exists, so the
                    // failure is signalled to that context.
                    OlapContext.tryGetContext(ICancellable::class.java)?.cancel(e)
                }
            }
            threadArray.add(worker)
        }
        threadArray.forEach{it.start()}
        threadArray.forEach{it.join()}
        // join() makes the workers' writes to exception visible here.
        if(exception!=null){
            throw exception!!
        }
        return multiThroughout.get()
    }

    /**
     * Passes the thread index straight through as the "task", and body ignores it.
     */
    private fun commandMultiThread(body:()->Long):Long{
        return commandMultiThread<Any>({ it }) { body() }
    }

    /**
     * The single-thread run uses only the first command. In the multi-thread run, thread i uses
     * command i, so the list needs at least as many entries as there are threads.
     */
    private fun aggComputingBenchmarkRunTask(){
        val computingCommandInfos= dataProvider.computingCommandInfos
        val runCount=if(onlyUnitTest)5 else 200

        ctx.reportTimeState(singleThreadAggComputing)
        benchmarkThroughput.aggComputingThroughput= measureAverageThroughout(
            ComputingBenchmarkTask(
                Res.ComputingBenchmarkTaskName,
                computingCommandInfos[0],
                ctx
            ), runCount)

        ctx.reportTimeState(multiThreadAggComputing)
        benchmarkThroughput.multiAggComputingThroughput= commandMultiThread({it-> ComputingBenchmarkTask(Res.ComputingBenchmarkTaskName,computingCommandInfos[it], ctx)}) {
            measureAverageThroughout(it, runCount)
        }
    }

    /**
     * Follows the same scheme as the aggregate stage, using the fel command list.
     */
    private fun felComputingBenchmarkRunTask(){
        val computingCommandInfos= dataProvider.computingFelCommandInfos
        val runCount=if(onlyUnitTest)5 else 200

        ctx.reportTimeState(singleThreadFelComputing)
        benchmarkThroughput.felComputingThroughput= measureAverageThroughout(
            ComputingBenchmarkTask(
                Res.ComputingBenchmarkTaskName,
                computingCommandInfos[0],
                ctx
            ), runCount)

        ctx.reportTimeState(multiThreadFelComputing)
        benchmarkThroughput.multiFelComputingThroughput= commandMultiThread({it-> ComputingBenchmarkTask(Res.ComputingBenchmarkTaskName,computingCommandInfos[it], ctx)}) {
            measureAverageThroughout(it,runCount)
        }
    }

    /**
     * Every task that is created, including the original, goes into taskList so that the finally
     * block closes all of them.
     */
    private fun cpuRunBenchmarkTask(){
        val task=RunLengthBenchmarkTask(Res.MultiCPUBenchmarkTaskName,ctx,smallDataCount,true,smallDataCount.toLong())
        val taskList=ConcurrentLinkedQueue<RunLengthBenchmarkTask>()
        try {
            taskList.add(task)
            ctx.reportTimeState(singleThreadCPU)
            benchmarkThroughput.cpuThroughput= measureAverageThroughout(task,1)
            ctx.reportTimeState(multiThreadCPU)
            benchmarkThroughput.multiCPUThroughput= multiThread(task,1,taskList)
        }finally {
            taskList.forEach{it.close()}
        }
    }

    /**
     * Converts items and nanoseconds into items per second. For example, 50,000 items in
     * 250,000,000 ns gives 200,000. time must not be zero. With 60,000,000 items the product is
     * 6e16, which is still within the Long range.
     */
    private fun computingThroughput(time:Long,dataCount:Long):Long{
        return 1000_000_000L* dataCount/time
    }

    /**
     * The task is closed by use when the block ends; each worker measures its own clone.
     */
    private fun ioRunBenchmarkTask(){
        IOBenchmarkTask(Res.MultiIOBenchmarkTaskName, AtomicInteger(),ctx).use { io ->
            ctx.reportTimeState(singleThreadIO)
            benchmarkThroughput.ioOrderThroughput = measureAverageThroughout(io, 1)
            ctx.reportTimeState(multiThreadIO)
            benchmarkThroughput.multiIoOrderThroughput = commandMultiThread({ io.clone() }) { measureAverageThroughout(it, 1) }
        }
    }

    /**
     * Measures random access first, then ordered access. Ordered single-thread uses clone(false),
     * and ordered multi-thread passes isRandom=false so that every per-thread clone is ordered.
     */
    private fun memoryRunBenchmarkTask(){
        val task=RunLengthBenchmarkTask(Res.MultiMemoryBenchmarkTaskNmae,ctx,bigDataCount, isCompress = false,bigDataCount.toLong(),true)
        val taskList=ConcurrentLinkedQueue<RunLengthBenchmarkTask>()
        try {
            taskList.add(task)
            ctx.reportTimeState(singleThreadRandomMemory)
            benchmarkThroughput.memoryRandomThroughput = measureAverageThroughout(task, 1)
            ctx.reportTimeState(multiThreadRandomMemory)
            benchmarkThroughput.multiMemoryRandomThroughput = multiThread(task, 1, taskList)
            ctx.reportTimeState(singleThreadOrderMemory)
            val orderTask = task.clone(false)
            taskList.add(orderTask)
            benchmarkThroughput.memoryOrderThroughput = measureAverageThroughout(orderTask, 1)
            ctx.reportTimeState(multiThreadOrderMemory)
            benchmarkThroughput.multiMemoryOrderThroughput = multiThread(task, 1, taskList, false)
        }finally {
            taskList.forEach{it.close()}
        }
    }

    /**
     * Registers each per-thread clone in taskList when it is created, so the caller's finally
     * block closes it.
     */
    private fun multiThread(task:RunLengthBenchmarkTask,runCount:Int, taskList:ConcurrentLinkedQueue<RunLengthBenchmarkTask>,isRandom:Boolean=true):Long{
        // 每个线程使用任务的副本，副本登记到 taskList 以便统一关闭
        return commandMultiThread({ task.clone(isRandom).also { newTask -> taskList.add(newTask) } }) {
            measureAverageThroughout(it,runCount)
        }
    }

    /**
     * Takes six measurements, drops one highest and one lowest, and averages the remaining four
     * with integer division. For example, 10, 12, 11, 13, 9 and 11 total 66; 66 − 13 − 9 = 44, and
     * 44 / 4 = 11. The else-if is sound because a new maximum can never also be below the minimum.
     */
    private fun measureAverageThroughout(task:BenchmarkTask, runCount:Int):Long{
        val dataArray=LongArray(6){measureTaskThroughout(task,runCount)}
        var maxValue=dataArray[0]
        var minValue=dataArray[0]
        var totalValue=dataArray[0]
        for (index in 1 until dataArray.size){
            val value=dataArray[index]
            totalValue += value
            if(value>maxValue){
                maxValue=value
            }else if(value<minValue){
                minValue=value
            }
        }
        return (totalValue -maxValue -minValue)/(dataArray.size-2)
    }

    /**
     * init() runs outside the timed region. The statistic count is added on every iteration, even
     * one where execute() was skipped because the token stopped.
     */
    private fun measureTaskThroughout(task:BenchmarkTask, runCount:Int):Long{
        var time=0L
        var statisticCount=0L
        val continueToken=CancellableToken.continueToken
        if(continueToken.canContinue()) {
            task.init()
            val start = System.nanoTime()
            for (i in 0 until runCount) {
                if(continueToken.canContinue()) {
                    task.execute()
                }
                statisticCount += task.getStatisticCount()
            }
            time = System.nanoTime() - start
        }
        return computingThroughput(time,statisticCount)
    }

    /**
     * Closes the provider again and deletes the temporary directory. endTask is reported only if
     * the deletion succeeds; otherwise a RuntimeException is thrown.
     */
    override fun close() {
        dataProvider.close()
        if(!FileTools.deleteDir(fileSafeConstructor(benchmarkRootPath)))
           throw RuntimeException("${benchmarkRootPath} not be deleted")
        ctx.reportTimeState(endTask)
    }

    /**
     * The time-type statistics items, keyed by caption resource; the stages report them in the
     * order they run.
     */
    companion object{
        private fun newItem(captionResKey:String):CommandStatisticsItem{
            return CommandStatisticsItem(captionResKey,CommandStatisticsItem.CommandStatisticsTypes.Time,-1)
        }
        val writeCube= newItem("WriteCube")
        val updateCube= newItem("UpdateCube")
        val signThreadSelect= newItem("SingThreadSelect")
        val multiThreadSelect= newItem("MultiThreadSelect")
        val singleThreadAggComputing= newItem("SingleThreadAggComputing")
        val multiThreadAggComputing= newItem("MultiThreadAggComputing")
        val singleThreadFelComputing= newItem("SingleThreadFelComputing")
        val multiThreadFelComputing= newItem("MultiThreadFelComputing")
        val singleThreadCPU= newItem("SingleThreadCPU")
        val multiThreadCPU= newItem("MultiThreadCPU")
        val singleThreadRandomMemory= newItem("SingleThreadRandomMemory")
        val multiThreadRandomMemory= newItem("MultiThreadRandomMemory")
        val singleThreadOrderMemory= newItem("SingleThreadOrderMemory")
        val multiThreadOrderMemory= newItem("MultiThreadOrderMemory")
        val singleThreadIO= newItem("SingleThreadIO")
        val multiThreadIO= newItem("MultiThreadIO")
        val writeResult=newItem("WriteResult")
        val endTask=newItem("EndTask")
    }
}
