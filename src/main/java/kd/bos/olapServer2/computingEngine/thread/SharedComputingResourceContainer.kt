package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.grammar.DragonEngine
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
     * Ends the aggregation rows: from here on they are polled as lists, one row per target key.
     */
    fun flushAggResultList() {
        aggResultList.flush()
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
                val subList = subLists[subListIndex(row.targetKey)]
                synchronized(subList) { subList.add(row) }
            }

            fun flush() {
            }
        }
    }

    /**
     * AggResult rows; the values of one target key are added up, and a known main-cube row index wins.
     */
    inner class AggResultList internal constructor() {
        private val maps = Array(subListCount) { HashMap<TargetKey, AggResult>() }
        internal var results: List<MutableListAggResult> = emptyList()
            private set

        fun createWriter(): Writer = Writer()

        internal fun flush() {
            synchronized(this) {
                if (results.isEmpty()) {
                    results = maps.map { map -> MutableListAggResult().also { list -> map.values.forEach { list.add(it) } } }
                    maps.forEach { it.clear() }
                }
            }
        }

        inner class Writer internal constructor() {
            fun add(row: AggResult) {
                val map = maps[subListIndex(row.key)]
                synchronized(map) {
                    val key = TargetKey(row.key)
                    val old = map[key]
                    map[key] = if (old == null) row else AggResult(
                        DragonEngine.add(old.value, row.value), old.key,
                        maxOf(old.targetKeyIndexAtMainCube, row.targetKeyIndexAtMainCube))
                }
            }

            fun flush() {
            }
        }
    }

    private inner class TargetKey(val key: IDimensionKeys) {
        override fun equals(other: Any?): Boolean =
            other is SharedComputingResourceContainer.TargetKey && ctx.targetKeyComparer.equals(key, other.key)

        override fun hashCode(): Int = ctx.targetKeyComparer.getHashCode(key).let { (it xor (it ushr 32)).toInt() }
    }
}
