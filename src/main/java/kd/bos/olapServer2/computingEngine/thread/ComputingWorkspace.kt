/*
 * Builds an ordered chain of computing tasks for one computing level, runs it, and then writes the
 * computed target values back into the main cube. The constructor picks out the Full-mode units,
 * installs a target-key comparer on the shared context, creates one private resource container per
 * worker, and links the tasks into a singly linked list headed by startTask. compute walks that
 * list on the calling thread, then merges each worker's temporary cube into multiAggResult in
 * parallel. copyTempCubeDataToMainCube sees that merged result only after compute has run. It also
 * drains the shared target and aggregate lists through one writer bound to the optional
 * transaction.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.io.Closeable
import java.util.concurrent.Future

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.MapEntryIterator
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.batchTasks.CollectComplexFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.CollectOtherFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.CollectSimpleFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.ExistTargetComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.FullComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.GroupComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.StandardComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer2.storages.tempStorages.MutableListAggResult
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * 工作空间，多线程并行及非并行计算都在此实现
 */
class ComputingWorkspace(
    val ctx: ComputingContext,
    val linkedCubes: ILinkedCubeWorkspaceCollection,
    val computingLevel: ComputingLevel,
    val resourcePool: ByteBufferResourcePool,
    private val transaction: WriteTransaction?
) : Closeable {
    val cubeWorkspace: CubeWorkspace = ctx.cubeWorkspace
    /**
     * Holds the result lists that all tasks share and creates each worker's private
     * ComputingResourceContainer; close releases it.
     */
    val sharedResourceContainer: SharedComputingResourceContainer =
        SharedComputingResourceContainer(this.ctx, resourcePool)
    val dependencyContainer: UnitDependencyMapperContainer = computingLevel.createDependencyMapperContainer()
    /**
     * Filled only in init with units whose computeMode is Full, and it must be filled before
     * initTasks, which turns each of them into a FullComputingTask.
     */
    private val fullUnits: MutableList<IComputingUnit> = ArrayList()
    private val multiAggUnits: List<MultiDimensionAggComputingUnit> = computingLevel.multiAggUnits
    private val workerCount: Int = defaultWorkerCount
    /**
     * Holds one container per worker. compute runs each task body itself with index 0, and
     * afterwards merges every container's tempCube.
     */
    private val privateResources: Array<ComputingResourceContainer>
    /**
     * Stays null until compute finishes the merge; copyTempCubeDataToMainCube skips it while it is
     * still null.
     */
    private var multiAggResult: Iterable<Map.Entry<IDimensionKeys, ComputingResult>>? = null
    /**
     * Head and tail of the task chain linked through nextTask. startTask stays null when no task
     * was created or every task was already closed, and compute then runs nothing.
     */
    private var lastTask: ComputingTask? = null
    private var startTask: ComputingTask? = null
    /**
     * Checked once per row in write, so a cancellation stops copying part way through.
     */
    private val continueToken: IContinueToken = CancellableToken.continueToken
    private var isClosed = false

    init {
        for (i in 0 until computingLevel.count) {
            val unit: IComputingUnit = computingLevel.get(i)
            if (unit.computeMode === ComputeMode.Full) {
                fullUnits.add(unit)
            }
        }
        // Set before initTasks because small-target mode later gives this comparer a long
        // converter.
        ctx.targetKeyComparer = TargetKeyEqualityComparer.buildFromFilter(
            this.cube.dimensions,
            this.computingLevel.filter
        )
        privateResources = Array(this.workerCount) {
            sharedResourceContainer.createComputingResource()
        }
        initTasks()
        // 预先创建结果列表
        if (dependencyContainer.count > 0) {
            // The value is discarded; the property is read only for its effect, and only when a
            // task that uses that list exists.
            sharedResourceContainer.targetList
        }
        if (multiAggUnits.isNotEmpty()) {
            sharedResourceContainer.aggResultList
        }
    }

    /**
     * This is a getter with no backing field, so it works inside init even though it is declared
     * after the init block; a stored property here would not yet be initialized during init.
     */
    val cube: Cube get() = ctx.cubeWorkspace.metadata

    val mainMeasure: Measure get() = ctx.mainMeasure

    /**
     * Runs the tasks strictly in chain order, one at a time. Each task is started, handed to the
     * worker starter, executed on the calling thread with container 0, waited on, and closed by
     * use before nextTask is followed.
     */
    fun compute() {
        val workerStarter = ComputingWorkerStarter(ctx,privateResources)
        try {
            // Makes the starter reachable through OlapContext for the whole loop; the finally pops
            // it even if the loop ends with an exception.
            OlapContext.push(workerStarter)
            var task = startTask
            while (task != null) {
                task.use {
                    task.onStarting()
                    workerStarter.reset(task)
                    try {
                        //单线程计算
                        val res = privateResources[0]
                        task.executeJob(res, ctx)
                    }
                    catch (ex: java.lang.Exception){
                        // Guarded by the starter lock so that only the first exception is kept in
                        // firstException; later ones still trigger cancellation but are dropped.
                        synchronized(workerStarter){
                            // Any ICancellable found in OlapContext is cancelled with the
                            // exception. When none is registered, the exception is only recorded.
                            val canceller = OlapContext.tryGetContext(ICancellable::class.java)
                            canceller?.cancel(ex)
                            if(workerStarter.firstException == null)
                                workerStarter.firstException = ex
                        }
                    }
                    workerStarter.waitWorkersAndClose()
                }
                // nextTask is read after use has closed the task; the link was set in addTask and
                // is not cleared here.
                task = task.nextTask
            }
        } finally {
            OlapContext.pop(workerStarter)
        }
        val mergeJobs = ArrayList<Future<*>>()
        // A single merger receives every worker's temp cube; AggAddOrUpdateStrategy decides how
        // entries with equal keys are combined.
        val mergeTask = MergeTask<IDimensionKeys, ComputingResult>(AggAddOrUpdateStrategy())
        //将privateResources的TempCube计算结果汇总
        for (res in privateResources) {
            val tempCube = res.tempCube
            // Containers with a null tempCube are skipped, so with no temp cubes at all
            // multiAggResult is whatever an empty MergeTask yields.
            if (tempCube != null) {
                val future = ComputingTask.executor.submit<Unit> {
                    mergeTask.submit(res.tempCube)
                }
                mergeJobs.add(future)
            }
        }
        // Every future is waited on before the result is read. Future.get rethrows a merge failure
        // wrapped in ExecutionException.
        for (future in mergeJobs) {
            future.get()
        }
        multiAggResult = mergeTask.result
    }

    /**
     * Appends at the tail in constant time. A task that is already closed is dropped and never
     * appears in the chain.
     */
    private fun addTask(task: ComputingTask) {
        if (task.isClosed){
            return
        }
        val lastTask = this.lastTask
        if (lastTask == null) {
            this.startTask = task
            this.lastTask = task
        } else {
            lastTask.nextTask = task
            this.lastTask = task
        }
    }

    /**
     * Closed tasks are removed in place, which changes the caller's list. The remaining tasks are
     * copied into an array, so callers can clear and refill the same list afterwards. Example:
     * three tasks with one closed give a group of two, and three closed tasks give no task at all.
     */
    private fun addTaskGroup(tasks: MutableList<ComputingTask>) {
        if (tasks.isNotEmpty()) {
            tasks.removeIf { it.isClosed }
            if (tasks.isNotEmpty()){
                addTask(GroupComputingTask(tasks.toTypedArray()))
            }
        }
    }

    /**
     * Fixed stage order: existing-target tasks, Full tasks, factor collection, the standard task,
     * then the multi-aggregation groups. compute runs them in exactly this order.
     */
    private fun initTasks() {
        val filter = computingLevel.filter
        val isSandboxEnv = cubeWorkspace.isSandboxEnv
        addExistTargetTask(isSandboxEnv)
        addFullTask()
        addCollectTask()
        if (dependencyContainer.count > 0) {
            addTask(StandardComputingTask(this))
        }
        if (multiAggUnits.isNotEmpty()) {
            // Only whether the result is null matters here. A non-null size selects the first task
            // variants; null selects the V2 variants, which also receive this workspace.
            val targetSize: Int? = computingLevel.isMultiAggUnitsSmallTargetMode(cube)
            if (targetSize != null) {
                // 小目标模式
                val comparer: TargetKeyEqualityComparer? = ctx.targetKeyComparer as? TargetKeyEqualityComparer
                // Because of the safe cast, a comparer of any other type gets no converter.
                comparer?.setConverter(computingLevel.getLongConverter(cube))
                //先执行已存在目标的任务组，再执行聚合任务组
                val multiAggTasks = ArrayList<ComputingTask>()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(ExistTargetMultiDimensionComputingTask(cubeWorkspace, filter, mUnit, mainMeasure))
                }
                // Both groups share one list; clearing it is safe because addTaskGroup has already
                // copied its contents into the group's array.
                addTaskGroup(multiAggTasks)
                multiAggTasks.clear()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(AggMultiDimensionComputingTask(cubeWorkspace, filter, mUnit, mainMeasure))
                }
                addTaskGroup(multiAggTasks)
            } else {
                //先执行已存在目标的任务组，再执行聚合任务组
                val multiAggTasks = ArrayList<ComputingTask>()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(ExistTargetMultiDimensionComputingTaskV2(this, cubeWorkspace, filter, mUnit))
                }
                addTaskGroup(multiAggTasks)
                multiAggTasks.clear()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(AggMultiDimensionComputingTaskV2(this, cubeWorkspace, filter, mUnit, mainMeasure))
                }
                addTaskGroup(multiAggTasks)
            }
        }
    }

    private fun addCollectTask() {
        val collectTasks = ArrayList<ComputingTask>()
        // Adds one collect task for each non-empty simple or complex container and one for each
        // otherUnits entry, keyed by cube id, all in a single group. Example: non-empty simple and
        // complex containers plus two other cubes give a group of four.
        if (dependencyContainer.simpleUnits.count > 0) {
            val units: UnitDependencyMapperContainer.UnitContainer = dependencyContainer.simpleUnits
            collectTasks.add(CollectSimpleFactorTask(this, units))
        }
        if (dependencyContainer.complexUnits.count > 0) {
            val units: UnitDependencyMapperContainer.UnitContainer = dependencyContainer.complexUnits
            collectTasks.add(CollectComplexFactorTask(this, units))
        }
        val otherUnits: Map<Int, UnitDependencyMapperContainer.UnitContainer> = dependencyContainer.otherUnits
        if (otherUnits.isNotEmpty()) {
            for ((cubeId, units) in otherUnits) {
                collectTasks.add(CollectOtherFactorTask(this, cubeId, units))
            }
        }
        addTaskGroup(collectTasks)
    }

    private fun addFullTask() {
        val fullTasks = ArrayList<ComputingTask>()
        for (unit in fullUnits) {
            // Each task gets the unit's position in the dependency container, as returned by
            // indexOf.
            fullTasks.add(FullComputingTask(this, unit, dependencyContainer.indexOf(unit)))
        }
        addTaskGroup(fullTasks)
    }

    private fun addExistTargetTask(isSandboxEnv: Boolean) {
        val existTasks = ArrayList<ComputingTask>()
        // The same task class serves both simple and complex containers, so at most two tasks are
        // added.
        if (dependencyContainer.simpleUnits.count > 0) {
            existTasks.add(ExistTargetComputingTask(this, dependencyContainer.simpleUnits, isSandboxEnv))
        }
        if (dependencyContainer.complexUnits.count > 0) {
            existTasks.add(ExistTargetComputingTask(this, dependencyContainer.complexUnits, isSandboxEnv))
        }
        addTaskGroup(existTasks)
    }

    /**
     * Call this after compute. It writes the merged multiAggResult, then the aggregate lists, then
     * the target lists, all through one writer whose add and update decisions come from
     * IgnoreDefaultValueStrategy.
     */
    fun copyTempCubeDataToMainCube() {
        // A single reusable row buffer. write overwrites only its main-measure value for each row,
        // and the strategy holds this same instance, so the strategy sees each row's value.
        val measureValues = SingleMeasureValues(cube.measures.count, this.mainMeasure.position)
        val strategy = IgnoreDefaultValueStrategy(measureValues)
        cubeWorkspace.createWriter(strategy, transaction).use { writer ->
            try {
                val aggResult = multiAggResult
                if (aggResult != null) {
                    val aggResultItr = MapEntryIterator(aggResult.iterator())
                    write(writer, aggResultItr, measureValues)
                }
                // flushAggResultList runs before the aggregate polling loop, and resetPollIndex
                // runs between the aggregate loop and the target loop, so the two drains happen
                // one after the other in this order.
                sharedResourceContainer.flushAggResultList()
                var aggResultList: MutableListAggResult? = sharedResourceContainer.pollSubAggTargetList()
                while (aggResultList != null) {
                    write(writer, aggResultList.iterator(), measureValues)
                    aggResultList = sharedResourceContainer.pollSubAggTargetList()
                }
                sharedResourceContainer.resetPollIndex()
                var res: MutableLinkedListFactorRow? = sharedResourceContainer.pollSubTargetList()
                while (res != null) {
                    write(writer, res.iterator(), measureValues)
                    res = sharedResourceContainer.pollSubTargetList()
                }
            } finally {
                // force runs in the finally inside a ParallelTaskManager scope, so the rows passed
                // before a failure or cancellation are still forced; the outer use then closes the
                // writer.
                ParallelTaskManager.begin().use { writer.force() }
            }
        }
    }

    /**
     * Once continueToken reports cancellation, no further rows are passed to the writer.
     */
    private fun write(
        writer: IInputRowWriter,
        items: IComputingResultIterator,
        measureValues: SingleMeasureValues
    ) {
        var rowIndex: Long
        var measureValue: Any?
        while (items.next() && continueToken.canContinue()) {
            rowIndex = items.mainCubeRowIndex
            measureValue = items.targetValue
            measureValues.mainMeasureValue = measureValue
            // Example: rowIndex 12 updates row 12 in place, -1 adds a new row under targetKey, and
            // -3 adds or updates by targetKey.
            if (rowIndex < 0L) {
                // -1: 新增；其他负值：新增或更新
                if (rowIndex == -1L) {
                    writer.add4Calc(items.targetKey, measureValues)
                } else {
                    writer.addOrUpdate4Calc(items.targetKey, measureValues)
                }
            } else {
                writer.update4Calc(rowIndex, measureValues)
            }
        }
    }

    /**
     * Repeated calls do nothing because of isClosed; only the shared container is closed here.
     */
    override fun close() {
        if (!isClosed) {
            isClosed = true
            sharedResourceContainer.close()
        }
    }

    /**
     * Decides adds and updates from the main-measure value in the shared SingleMeasureValues,
     * which write fills before each writer call.
     */
    private class IgnoreDefaultValueStrategy(var measureValue: SingleMeasureValues) : IAddOrUpdateStrategy<IMeasureValues> {
        override fun canAdd(): Boolean {
            // An add is refused when DragonEngine treats the main-measure value as a default
            // value, so default results create no new rows.
            return !DragonEngine.isDefaultValue(measureValue.mainMeasureValue)
        }

        override val supportModifiedValue: Boolean
            get() = true

        /**
         * When the new main value equals the stored one, the shared buffer's value is replaced
         * with undefined; newValue is returned either way. Example: stored 5 and computed 5 give
         * undefined, while stored 5 and computed 7 keep 7.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
            val oldMeasure = current.get(measureValue.mainMeasureIndex)
            if (DragonEngine.valueEquals(measureValue.mainMeasureValue, oldMeasure)) {
                measureValue.mainMeasureValue = undefined
            }
            return newValue
        }
    }
}
