package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Every combination of the candidate member positions, one array per dimension, as new row keys; the last
 * dimension changes fastest. Sizes [1, 3, 2] give 6 keys; an empty candidate array gives none.
 */
class TargetKeyIterator(private val cube: Cube, private val candidates: Array<IntArray>) : IReferenceIterator<IDimensionKeys> {
    private val _indexes = IntArray(candidates.size)
    private var _started = false
    private var _current: IDimensionKeys? = null

    override val current: IDimensionKeys get() = _current!!

    override fun next(): Boolean {
        if (!_started) {
            _started = true
            if (candidates.any { it.isEmpty() }) return false
        } else if (!advance()) {
            return false
        }
        _current = SimpleRowKey(cube, IntArray(candidates.size) { candidates[it][_indexes[it]] })
        return true
    }

    private fun advance(): Boolean {
        for (i in candidates.indices.reversed()) {
            if (++_indexes[i] < candidates[i].size) return true
            _indexes[i] = 0
        }
        return false
    }
}
