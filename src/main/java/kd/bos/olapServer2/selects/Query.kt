package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.Filter

/**
 * A select: the reader's fields are the dimensions in order, then the measures, then
 * "__rowIndex__" when includeRowIndexField is set. A null filter reads every row.
 */
class Query {
    val dimensions = SelectItemCollection<Dimension>()
    val measures = SelectItemCollection<Measure>()
    var filter: Filter? = null
    /**
     * At most this many rows are read; 0 means no limit.
     */
    var top: Long = 0L
    var includeRowIndexField: Boolean = false
    var includeDynamicMemberWhenNullFilter: Boolean = false

    class SelectItemCollection<T> : ArrayList<T>() {
        val count: Int get() = size
    }
}
