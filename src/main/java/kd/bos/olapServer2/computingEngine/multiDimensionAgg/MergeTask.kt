package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.thread.TempCube

/**
 * Merges the temporary cubes of several threads into one, combining values of the same key with the strategy.
 * submit may be called from several threads.
 */
class MergeTask<K, V>(private val strategy: IAddOrUpdateStrategy<in V>) {
    private var _result: TempCube<V>? = null

    fun submit(tempCube: TempCube<*>?) {
        if (tempCube == null) return
        @Suppress("UNCHECKED_CAST")
        val source = tempCube as TempCube<V>
        synchronized(this) {
            val result = _result
            if (result == null) _result = source else result.merge(source, strategy)
        }
    }

    @Suppress("UNCHECKED_CAST")
    val result: Iterable<Map.Entry<K, V>>?
        get() = synchronized(this) { _result?.entries as Iterable<Map.Entry<K, V>>? }
}

/**
 * Adds the values of one key; a known main-cube row index wins.
 */
class AggAddOrUpdateStrategy : IAddOrUpdateStrategy<ComputingResult> {
    override val supportModifiedValue: Boolean
        get() = true

    override fun modifiedValue(current: ComputingResult, newValue: ComputingResult, rowIndex: Long): ComputingResult {
        current.measureValue = DragonEngine.add(current.measureValue, newValue.measureValue)
        if (newValue.targetKeyIndexAtMainCube >= 0) {
            current.targetKeyIndexAtMainCube = newValue.targetKeyIndexAtMainCube
        }
        return current
    }
}
