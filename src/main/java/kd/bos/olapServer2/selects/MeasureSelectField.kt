/*
 * Gives a measure's value from the column at the row the shared iterator points to now, so each
 * read follows the iterator.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.query.IRowIndexIterator

class MeasureSelectField(
    override val name: String,
    private val values: IImmutableList<Any?>,
    private val rowIndexItr: IRowIndexIterator
) : IMeasureSelectField {
    override val current: Any?
        get() = values[rowIndexItr.current]
}
