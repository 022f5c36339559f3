package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

/**
 * Word indexes in [start, start + count), skipping the runs the scanner reports empty.
 */
class IndexIterator(private val scanner: IIndexScanner, start: Long, count: Long) : LongIterator() {
    private var _index = start
    private val _end = start + count
    // words below _validEnd are known not to be empty
    private var _validEnd = start

    override fun hasNext(): Boolean {
        if (_index < _validEnd) return true
        if (_index >= _end) return false
        _index += scanner.getNextEmptyCount(_index, _end - _index)
        if (_index >= _end) return false
        val valid = scanner.getNextValidCount(_index, minOf(64L, _end - _index))
        _validEnd = minOf(_end, _index + maxOf(1L, valid))
        return true
    }

    override fun nextLong(): Long {
        if (!hasNext()) throw NoSuchElementException()
        return _index++
    }
}
