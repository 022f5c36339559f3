/*
 * Rebuilds a cube workspace in a temporary location: the constructor copies the source's metadata
 * storage into a temp path, and rebuild() lets subclasses reshape that metadata through a
 * CubeBuilder and saves it. It then streams source rows into the temp workspace. Each row's member
 * positions and measure values pass through per-field map objects built by name from the new
 * metadata. This happens either through one whole-cube query or through one thread-pool task per
 * partition. All data writing, closing the target and the file moves run inside
 * source.metadataLock.enterWrite. Subclasses steer the process through the open hooks:
 * rebuildMode, isIncludePartition, ignoreKey, ignoreValue, the map factories and endRebuild.
 */
package kd.bos.olapServer2.metadata

import java.io.Closeable
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.BasicQuerySession
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.BasicInputRowWriter
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * cube工作空间重建工具：先将原cube工作空间的元数据拷贝到临时目录，
 * 重建元数据后，再将原数据按新元数据写入临时工作空间（全表或按分区）。
 */
open class CubeWorkspaceRebuilder(val olapWorkspace: OlapWorkspace, val source: CubeWorkspace) : Closeable {
    /**
     * Read through to source.metadata on each access rather than cached in a field.
     */
    private val sourceCubeName: String
        get() = source.metadata.name
    private val sourceMetadata: Cube
        get() = source.metadata

    /**
     * Must be declared before target, because Kotlin runs property initializers in declaration
     * order and createTempWorkspace uses reBuilderFolder.
     */
    private val reBuilderFolder = ReBuilderFolder(olapWorkspace.rootPath, sourceCubeName)
    val target: CubeWorkspace = createTempWorkspace()

    /**
     * Assigned only inside rebuild() after the rebuilt metadata is saved; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var newMetadata: Cube
    /**
     * Keys of partitions rejected by isIncludePartition; it stays empty in global mode and is
     * handed to reBuilderFolder.moveFiles after writing.
     */
    private val noHandlePartitions = mutableSetOf<String>()

    protected enum class RebuildMode { GLOBAL_REBUILD, PARTITION_REBUILD }
    /**
     * Defaults to global; subclasses override this to request per-partition rewriting.
     */
    protected open val rebuildMode: RebuildMode get() = RebuildMode.GLOBAL_REBUILD

    /**
     * 重建cube
     */
    fun rebuild() {
        // 重建元数据
        target.metadataStorage.createWriterContext().use {
            // Subclass edits are applied to the copied metadata and saved before any data is read,
            // so the maps built later see the final dimensions and measures.
            reBuildMetadata(it.cubeBuilder)
            it.save()
        }
        // Refreshes the target after the save, before newMetadata takes target.metadata.
        target.onMetadataUpdated()
        newMetadata = target.metadata
        // 重建cube数据
        source.metadataLock.enterWrite {
            // The target is closed only after writing finishes and before reBuilderFolder moves
            // files, all while the source's metadata write lock is held.
            writeToTarget(newMetadata)
            target.close()
            source.onMetadataUpdated()
            // 移动不需要处理的分区；
            reBuilderFolder.moveFiles(noHandlePartitions)
            source.onMetadataUpdated()
            endRebuild()
        }
    }

    protected open fun writeToTarget(targetCube: Cube) {
        when (rebuildMode) {
            RebuildMode.GLOBAL_REBUILD -> globalWriteToTarget(targetCube)
            // Partition mode falls back to a whole-cube rewrite when the source has partitioning
            // disabled.
            RebuildMode.PARTITION_REBUILD -> if (sourceMetadata.enabledPartition) partitionWriteToTarget() else globalWriteToTarget(targetCube)
        }
    }

    /**
     * Returning false leaves that partition unrewritten and records its key in noHandlePartitions.
     */
    protected open fun isIncludePartition(sourcePartitionCubeWorkSpace: AbstractCubeWorkspace): Boolean {
        return true
    }

    @Suppress("DuplicatedCode")
    private fun partitionWriteToTarget() {
        // A fresh pool per call; every submitted future is kept so the caller can block on all of
        // them.
        val executor = OlapThreadPoolExecutor("rebuildThread-")
        val tasks = mutableListOf<Future<*>>()
        CancellableToken.withCancellable {
            for (sourceCubeWorkSpace in source.partitionWorkspaces) {
                val partitionKey = BackupConstant.getPartitionKey(sourceCubeWorkSpace)
                if (!isIncludePartition(sourceCubeWorkSpace)) {
                    noHandlePartitions.add(partitionKey)
                    continue
                }
                tasks.add(submitTask(executor) {
                    // The target partition is looked up or created inside the worker task, using
                    // the same key as the source partition.
                    val targetCubeWorkSpace = target.partitionWorkspaces.getOrCreate(partitionKey)
                    writeTargetPartition(sourceCubeWorkSpace, targetCubeWorkSpace)
                })
            }
            // Lets the submitted tasks finish, then ends the pool's threads.
            executor.shutdown()
            // Blocks until every partition task has returned.
            waitTasks(tasks)
        }
    }

    /**
     * Calls get() on each future in submission order, then checks the shared continue token once
     * after all have finished.
     */
    private fun waitTasks(tasks: MutableList<Future<*>>) {
        tasks.forEach {
            it.get()
        }
        CancellableToken.continueToken.canContinue()
    }

    private fun submitTask(executor: ThreadPoolExecutor, task: ()->Unit): Future<*> {
        // Read on the submitting thread, so the worker's new context is derived from the caller's
        // context rather than from whatever the pool thread holds.
        val mainOlapContext = OlapContext.currentContext
        return executor.submit {
            OlapContext.newContext(mainOlapContext,
                    { task.invoke() },
                    catchAction = { ex ->
                        // 异常时取消当前上下文中的任务，异常已被标记，不再抛出
                        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
                    })
        }
    }

    /**
     * Builds maps from the partition's own target metadata and writes through a
     * BasicInputRowWriter bound to that target partition workspace.
     */
    internal fun writeTargetPartition(sourceCubeWorkSpace: AbstractCubeWorkspace, targetCubeWorkSpace: AbstractCubeWorkspace) {
        val sourceCube = sourceCubeWorkSpace.metadata
        val targetCube = targetCubeWorkSpace.metadata
        val dimensionMaps = Array(targetCube.dimensions.count) {
            createDimensionValueMap(targetCube.dimensions[it])
        }
        val measureMaps = Array(targetCube.measures.count) {
            createMeasureValueMap(targetCube.measures[it])
        }
        BasicInputRowWriter(target, targetCubeWorkSpace, null, null, null).use { targetWriter ->
            // Target order, as writeTargetCore expects.
            val builder = QueryBuilder(sourceCube)
            targetCube.dimensions.forEach {
                builder.addSelectField(it.name)
            }
            targetCube.measures.forEach {
                builder.addSelectField(it.name)
            }
            val fullQuery = builder.query
            BasicQuerySession(sourceCubeWorkSpace, fullQuery, false).use{ session ->
                session.createReader().use { sourceFullReader ->
                    writeTargetCore(targetCube, dimensionMaps, measureMaps, sourceFullReader, targetWriter)
                }
            }
        }
    }

    /**
     * One query session over the whole source feeds one target writer, which uses the strategy
     * from createAddOrUpdateStrategy.
     */
    private fun globalWriteToTarget(targetCube: Cube) {
        val dimensionMaps = Array(targetCube.dimensions.count) {
            createDimensionValueMap(targetCube.dimensions[it])
        }
        val measureMaps = Array(targetCube.measures.count) {
            createMeasureValueMap(targetCube.measures[it])
        }
        // Fields are added to the source query by target name, dimensions then measures, matching
        // the index layout writeTargetCore relies on.
        val builder = QueryBuilder(sourceMetadata)
        targetCube.dimensions.forEach {
            builder.addSelectField(it.name)
        }
        targetCube.measures.forEach {
            builder.addSelectField(it.name)
        }
        val query = builder.query
        source.createQuerySession(query, false).use { session ->
            session.createReader().use { sourceReader ->
                target.createWriter(createAddOrUpdateStrategy()).use { targetWriter ->
                    writeTargetCore(targetCube, dimensionMaps, measureMaps, sourceReader, targetWriter)
                }
            }
        }
    }

    /**
     * Copies rows from the reader to the writer, remapping each dimension member and measure value
     * and skipping rows that map to no target member or that the hooks reject.
     */
    private fun writeTargetCore(
            targetCube: Cube,
            dimensionMaps: Array<DimensionValueMap>,
            measureMaps: Array<MeasureValueMap>,
            sourceReader: IQueryReader,
            targetWriter: IInputRowWriter
    ) {
        // One InputRow is reused; every written row has all its dimensions and measures
        // overwritten first, so nothing from a skipped row reaches the writer.
        val targetRow = InputRow(targetCube)
        // Select field i is taken as dimension i; with 3 dimensions and 2 measures, fields 0 to 2
        // are dimensions and fields 3 and 4 are measures. A different order fails these casts.
        val dimField = sourceReader.selectFields.run {
            Array(targetCube.dimensions.count) { i ->
                this[i] as IDimensionSelectField
            }
        }
        val meaField = sourceReader.selectFields.run {
            val firstMeaIndex = targetCube.dimensions.count
            Array(targetCube.measures.count) { i ->
                this[i + firstMeaIndex] as IMeasureSelectField
            }
        }
        try {
            val continueToken = CancellableToken.continueToken
            // Stops when the reader is exhausted or the continue token reports that work should
            // stop.
            rows@ while (sourceReader.next() && continueToken.canContinue()) {
                for (dimIndex in dimensionMaps.indices) {
                    val dimMap = dimensionMaps[dimIndex]
                    // The current value is the source member position; the map returns the target
                    // position, or a negative value when the member has no counterpart.
                    val value = dimMap.map(dimField[dimIndex].current)
                    if (value < 0) {
                        // 源成员在目标维度中不存在，跳过本条数据
                        continue@rows
                    }
                    val member = dimMap.targetDimension.members[value]
                    targetRow.setDimensionValue(dimMap.targetDimension, member)
                }
                if(ignoreKey(targetRow.keys)){
                    continue
                }
                // Stays true only if every mapped measure value is ignorable; with zero measures
                // it stays true, so no row is written.
                var deleteIt = true
                for (meaIndex in measureMaps.indices) {
                    val meaMap = measureMaps[meaIndex]
                    val value = meaMap.map(meaField[meaIndex].current)
                    // Because of short-circuit evaluation, ignoreValue is not called again once
                    // one measure value has been kept.
                    deleteIt = (deleteIt && ignoreValue(value))
                    targetRow.setMeasureValue(meaMap.targetMeasure, value)
                }
                if(deleteIt){
                    // 若所有度量被忽略，则本条数据应该删除
                    continue
                }
                targetWriter.addOrUpdate(targetRow)
            }
        } finally {
            // Runs in finally so rows already added are forced even when reading fails or is
            // cancelled.
            ParallelTaskManager.begin().use {
                targetWriter.force()
            }
        }
    }

    /**
     * Null by default, so the writer is created without a custom add-or-update strategy.
     */
    protected open fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? = null

    private fun createTempWorkspace(): CubeWorkspace {
        val tempPath = reBuilderFolder.createTempPath()
        // Only the metadata storage is copied; data enters the temp workspace later through
        // writeToTarget.
        source.metadataStorage.copyTo(tempPath)
        return CubeWorkspace(tempPath)
    }

    /**
     * Empty by default, so the target keeps the source metadata and the data is copied as is.
     */
    protected open fun reBuildMetadata(builder: CubeBuilder) {
    }

    /**
     * Called after all dimensions are mapped; returning true drops the row before any measures are
     * read.
     */
    protected open fun ignoreKey(key: IDimensionKeys): Boolean {
        return false
    }

    /**
     * By default only null counts as ignorable, so a row is dropped only when every measure is
     * null.
     */
    protected open fun ignoreValue(value: Any?): Boolean {
        return (value == null)
    }

    protected open fun endRebuild() {
        // 生成无效数据最小位图索引;
        rebuildInvalidDataMinBitmap()
    }

    /**
     * 生成无效数据最小位图索引；
     */
    protected open fun rebuildInvalidDataMinBitmap() {
        // Looks up the cube again by the source name through olapWorkspace, and builds only when
        // it has rows and at least one valid-data rule.
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(source.metadata.name)
        if(cubeWorkspace.rowCount > 0L && cubeWorkspace.metadata.validDataRules.count > 0){
            InvalidDataMinBitmapBuilder(cubeWorkspace).build()
        }
    }

    protected open fun createDimensionValueMap(targetDimension: Dimension): DimensionValueMap {
        // Each target dimension must exist under the same name in the source, otherwise the
        // rebuild fails before any data is read.
        val sourceDimension = sourceMetadata.dimensions.tryGet(targetDimension.name)
        if (sourceDimension != null) {
            return createCopyDimensionValueMap(targetDimension, sourceDimension)
        }
        throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, targetDimension.name)
    }

    protected open fun createMeasureValueMap(targetMeasure: Measure): MeasureValueMap {
        val sourceMeasure = sourceMetadata.measures.tryGet(targetMeasure.name)
        if (sourceMeasure != null) {
            // Measures are matched by name and their values pass through unchanged.
            return DirectCopyMeasureValueMap(targetMeasure)
        }
        throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, targetMeasure.name)
    }

    private fun createCopyDimensionValueMap(targetDimension: Dimension, sourceDimension: Dimension): DimensionValueMap {
        val sourceMembers = sourceDimension.members
        val targetMembers = targetDimension.members
        // Indexed by source fixed number up to nextUnusedPosition, and holds the target position
        // of the member with the same name, or -1. Example: source A,B,C at 0,1,2 and target A,C
        // at 0,1 gives [0,-1,1].
        val sourceMapToTarget = IntArray(sourceMembers.nextUnusedPosition) { sourcePosition ->
            val sourceMember = sourceMembers.getMemberByFixedNumber(sourcePosition)
            targetMembers.tryGet(sourceMember.name)?.position?: -1
        }
        var directCopy = true
        // Identity over every source position, such as [0,1,2], allows the cheaper direct map.
        // Extra target members do not matter, and an empty array also counts as identity.
        for (i in sourceMapToTarget.indices) {
            if (i != sourceMapToTarget[i]) {
                directCopy = false
                break
            }
        }
        return if (directCopy) DirectCopyDimensionValueMap(targetDimension) else CopyDimensionValueMap(targetDimension, sourceMapToTarget)
    }

    /**
     * Closes the target, which rebuild() may already have closed, then the temp folder helper.
     */
    override fun close() {
        target.close()
        reBuilderFolder.close()
    }

    /**
     * Converts a source member position into a target member position, and answers negative when
     * there is no target member.
     */
    abstract class DimensionValueMap(val targetDimension: Dimension) {
        abstract fun map(sourceMemberPosition: Int): Int
    }

    private class DirectCopyDimensionValueMap(targetDimension: Dimension) : DimensionValueMap(targetDimension) {
        override fun map(sourceMemberPosition: Int): Int {
            return sourceMemberPosition
        }
    }

    private class CopyDimensionValueMap(targetDimension: Dimension, val sourceMapToTarget: IntArray) : DimensionValueMap(targetDimension) {
        override fun map(sourceMemberPosition: Int): Int {
            // Positions at or beyond the array length, which is the source's nextUnusedPosition
            // when the map was built, throw ArrayIndexOutOfBoundsException.
            return sourceMapToTarget[sourceMemberPosition]
        }
    }

    /**
     * Converts a source measure value into the value stored for targetMeasure.
     */
    abstract class MeasureValueMap(val targetMeasure: Measure) {
        abstract fun map(meaValue: Any?): Any?
    }

    private class DirectCopyMeasureValueMap(targetMeasure: Measure) : MeasureValueMap(targetMeasure) {
        override fun map(meaValue: Any?): Any? {
            return meaValue
        }
    }
}
