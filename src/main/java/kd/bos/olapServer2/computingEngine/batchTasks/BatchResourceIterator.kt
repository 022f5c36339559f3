package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.selects.IQueryReader

/**
 * Reads the source in batches into a reused buffer: fill puts up to max rows into the buffer and returns how many.
 */
class BatchResourceIterator<T>(
    private val source: IQueryReader,
    private val buffer: Array<T>,
    private val fill: (IQueryReader, Array<T>, Int) -> Int
) : IReferenceIterator<T>, IIterator {
    /**
     * One new element per source row.
     */
    constructor(source: IQueryReader, buffer: Array<T>, create: (IQueryReader) -> T) : this(source, buffer, { s, b, max ->
        var i = 0
        while (i < max && s.next()) {
            b[i++] = create(s)
        }
        i
    })

    private var _size = 0
    private var _index = 0
    private var _ended = false

    override val current: T get() = buffer[_index - 1]

    override fun next(): Boolean {
        if (_index >= _size) {
            if (_ended) return false
            _size = fill(source, buffer, buffer.size)
            _index = 0
            if (_size < buffer.size) _ended = true
            if (_size == 0) return false
        }
        _index++
        return true
    }
}
