/*
 * Wraps another reader and passes through only rows whose tuple of dimension members hasn't been
 * seen. Measures and the row index are not part of the key.
 */
package kd.bos.olapServer2.selects

import java.nio.IntBuffer

import kd.bos.olapServer2.common.OlapConfigItem

/**
 * Skips rows whose dimension members repeat an earlier row. At most limitCount distinct rows are
 * kept; one more fails the query.
 */
class DistinctQueryReader(private val source: IQueryReader) : IQueryReader {
    companion object {
        val limitCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem("Query_DistinctLimitCount", 1000000, 1, Int.MAX_VALUE)
    }

    private val _dimensionFields = source.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
    private val _keys = HashSet<IntBuffer>()
    private val _limitCount = limitCountConfigItem.value

    override val selectFields: ISelectFieldCollection
        get() = source.selectFields

    override fun next(): Boolean {
        while (source.next()) {
            // IntBuffer compares by content, so equal tuples match as set keys. A fresh array is
            // made per row because the set keeps it. With no dimension fields the key is empty, so
            // only the first row passes.
            val key = IntArray(_dimensionFields.size) { _dimensionFields[it].current }
            if (_keys.add(IntBuffer.wrap(key))) {
                // The check runs after adding, so with a limit of 2 the third distinct row throws.
                check(_keys.size <= _limitCount) { "distinct rows exceed $_limitCount" }
                return true
            }
        }
        return false
    }

    override fun close() {
        source.close()
    }
}
