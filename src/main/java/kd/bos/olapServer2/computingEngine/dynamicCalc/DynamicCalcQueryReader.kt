/*
 * Adapts a dynamic-calc reader to the query reader interface. Fields are built once and read the
 * reader's current row on each access, so their values are valid only until the next call to next.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectFieldCollection

/**
 * Shows a dynamic-calc reader as query fields: the query's dimensions, then its measures; the first measure holds
 * the value.
 */
class DynamicCalcQueryReader(query: Query, private val reader: IDynamicCalcReader) : IQueryReader {
    /**
     * Dimension fields keep the dimension's position, which indexes the current key; measure
     * fields are told apart only by whether they come first in the query.
     */
    override val selectFields: ISelectFieldCollection =
        SelectFieldCollection(query.dimensions.count + query.measures.count).also { fields ->
            for (dim in query.dimensions) {
                fields.add(DimensionField(dim.name, dim.position))
            }
            query.measures.forEachIndexed { i, measure -> fields.add(MeasureField(measure.name, i == 0)) }
        }

    override fun next(): Boolean = reader.next()

    override fun close() {
        (reader as? AutoCloseable)?.close()
    }

    private inner class DimensionField(override val name: String, private val position: Int) : IDimensionSelectField {
        override val current: Int get() = reader.currentDimensionKey[position]
    }

    private inner class MeasureField(override val name: String, private val isMain: Boolean) : IMeasureSelectField {
        /**
         * Only the first measure carries the reader's value; every other measure reads null.
         */
        override val current: Any? get() = if (isMain) reader.currentValue else null
    }
}
