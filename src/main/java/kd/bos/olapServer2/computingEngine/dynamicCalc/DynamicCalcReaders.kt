package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * The stored rows that pass the filtered source; key and value are those of the current stored row.
 */
class StoredReader(
    private val filtered: IReferenceIterator<*>,
    private val rows: BatchResourceIterator<MutableKeyValueEntry<SimpleRowKey, Any?>>
) : IDynamicCalcReader {
    override val currentDimensionKey: IDimensionKeys get() = rows.current.key
    override val currentValue: Any? get() = rows.current.value

    override fun next(): Boolean = filtered.next()
}

/**
 * Several readers share one merged result; each takes it in batches under a lock on the source.
 */
class BatchLockedMapReader(private val cube: Cube, private val source: Iterator<Map.Entry<IDimensionKeys, Any>>) :
    IDynamicCalcReader {
    private val _buffer = arrayOfNulls<Map.Entry<IDimensionKeys, Any>>(256)
    private var _size = 0
    private var _index = 0

    override val currentDimensionKey: IDimensionKeys get() = _buffer[_index - 1]!!.key
    override val currentValue: Any? get() = _buffer[_index - 1]!!.value

    override fun next(): Boolean {
        if (_index >= _size) {
            _size = synchronized(source) {
                var i = 0
                while (i < _buffer.size && source.hasNext()) _buffer[i++] = source.next()
                i
            }
            _index = 0
            if (_size == 0) return false
        }
        _index++
        return true
    }

    override fun toString(): String = cube.name
}
