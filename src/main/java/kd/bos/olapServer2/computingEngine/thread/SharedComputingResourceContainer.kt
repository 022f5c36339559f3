package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer2.storages.tempStorages.MemorySubCubeCollection
import kd.bos.olapServer2.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer2.storages.tempStorages.MutableListAggResult

/**
 * The state all workers of one computation share. Target and aggregation rows are split by target key into
 * sub-lists, so all rows of one key meet in one sub-list; the sub-lists are polled one by one, first to compute
 * and then (after resetPollIndex) to write.
 */
class SharedComputingResourceContainer(private val ctx: ComputingContext, resourcePool: ByteBufferResourcePool) :
    AbstractComputingWorkspace<ComputingResourceContainer>(ctx.cube, resourcePool) {
    private val subListCount = maxOf(1, defaultWorkerCount * 4)
    private val _pollIndex = AtomicInteger(0)
    private val _aggPollIndex = AtomicInteger(0)

    val targetList: TargetList by lazy { TargetList() }

    val aggResultList: AggResultList by lazy { AggResultList() }

    val joinCubes: MemorySubCubeCollection by lazy { MemorySubCubeCollection() }

    override fun createThreadResource(): ComputingResourceContainer =
        ComputingResourceContainer(tempCubeStorage) { ctx.targetKeyComparer }

    fun pollSubTargetList(): MutableLinkedListFactorRow? = targetList.subLists.getOrNull(_pollIndex.getAndIncrement())

    fun resetPollIndex() {
        _pollIndex.set(0)
    }

    /**
     * The aggregation rows are complete: from here on they are polled as lists, one row per target key.
     */
    fun flushAggResultList() {
        _aggPollIndex.set(0)
    }

    fun pollSubAggTargetList(): MutableListAggResult? = aggResultList.results.getOrNull(_aggPollIndex.getAndIncrement())

    private fun subListIndex(key: IDimensionKeys): Int =
        Math.floorMod(ctx.targetKeyComparer.getHashCode(key), subListCount.toLong()).toInt()

    /**
     * CalcUnitFactor rows: targets with their factor values.
     */
    inner class TargetList internal constructor() {
        internal val subLists = Array(subListCount) { MutableLinkedListFactorRow() }

        fun createWriter(): Writer = Writer()

        fun flush() {
        }

        inner class Writer internal constructor() {
            fun add(row: CalcUnitFactor) {
                subLists[subListIndex(row.targetKey)].add(row)
            }

            fun flush() {
            }
        }
    }

    /**
     * AggResult rows; the values of one target key are added up, and a known main-cube row index wins.
     */
    inner class AggResultList internal constructor() {
        internal val results = Array(subListCount) { MutableListAggResult() }

        fun createWriter(): Writer = Writer()

        inner class Writer internal constructor() {
            fun add(row: AggResult) {
                results[subListIndex(row.key)].add(row)
            }

            fun flush() {
            }
        }
    }
}
