/*
 * Appends ints as runs of equal values, each run written once, when the first value differing from
 * the last run arrives. The index list gets one entry per 65536 rows, the run holding that
 * segment's first row. get uses those entries to search only one segment's runs. flush writes the
 * index, then the counts, to metadata.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import java.io.Flushable

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Run-length list of ints: runs of 12 bytes ([start row, 8 bytes][value, 4 bytes]) in res, and in
 * index the run that holds the first row of every 65536 rows.
 */
class RunLengthMutableListInt(
    private val index: MutableCanSetListLong,
    private val metadata: DynamicIntMetadata,
    private val res: IDynamicByteBufferResource
) : Flushable {
    private var buffer: IByteBuffer = res.contentBuffer
    private var _count = metadata.count
    private var _runCount = metadata.runCount

    val count: Long
        get() = _count

    private fun getStart(run: Long): Long = buffer.getLong(run * RunSize)

    private fun getValue(run: Long): Int = buffer.getInt(run * RunSize + 8)

    fun add(value: Int) {
        val row = _count
        // A new run starts only when the value differs from the last run's value; e.g. adding 5,
        // 5, 7 makes runs (0, 5) and (2, 7).
        if (_runCount == 0L || getValue(_runCount - 1) != value) {
            val position = _runCount * RunSize
            if (buffer.capacity < position + RunSize) buffer = res.resize(position + RunSize)
            buffer.putLong(position, row)
            buffer.putInt(position + 8, value)
            _runCount++
        }
        // Runs after the run append above, so the entry names the run that holds this row.
        if (row and 0xFFFF == 0L) {
            index.add(_runCount - 1)
        }
        _count = row + 1
    }

    operator fun get(i: Long): Int {
        DebugContext.rangeCheck(i, _count)
        val segment = i shr 16
        var low = index[segment]
        // The next segment's first run may start after i, but the search below rejects any run
        // whose start exceeds i.
        var high = if (segment + 1 < index.count) index[segment + 1] else _runCount - 1
        while (low < high) {
            // Rounds mid up so that low = mid always moves; e.g. runs (0, 5), (2, 7) and get(1)
            // give mid 1, start 2 > 1, high 0, value 5.
            val mid = (low + high + 1) ushr 1
            if (getStart(mid) <= i) low = mid else high = mid - 1
        }
        return getValue(low)
    }

    /**
     * The index is flushed first, so it is written by the time the counts are.
     */
    override fun flush() {
        index.flush()
        metadata.count = _count
        metadata.runCount = _runCount
    }

    companion object {
        private const val RunSize = 12L
    }
}
