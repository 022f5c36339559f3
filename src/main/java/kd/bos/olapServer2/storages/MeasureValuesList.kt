package kd.bos.olapServer2.storages

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * The measure values of a partition, one list per measure in cube.measures order. Row i's values
 * are entry i of every list. An undefined value leaves the stored value unchanged.
 */
class MeasureValuesList(private val lists: Array<IMutableCanSetList<Any?>>) : IMutableCanSetList<IMeasureValues>, Flushable {

    override val count: Long
        get() = if (lists.isEmpty()) 0L else lists[0].count

    override fun get(index: Long): IMeasureValues = RowValues(index)

    override fun add(value: IMeasureValues): Long {
        var index = -1L
        for (i in lists.indices) {
            val v = value[i]
            index = lists[i].add(if (v === undefined) null else v)
        }
        return index
    }

    override fun set(index: Long, value: IMeasureValues) {
        for (i in lists.indices) {
            val v = value[i]
            if (v !== undefined) lists[i][index] = v
        }
    }

    override fun flush() {
        lists.forEach { (it as? Flushable)?.flush() }
    }

    private inner class RowValues(private val index: Long) : IMeasureValues {
        override fun get(measureIndex: Int): Any? = lists[measureIndex][index]

        override val count: Int
            get() = lists.size
    }
}
