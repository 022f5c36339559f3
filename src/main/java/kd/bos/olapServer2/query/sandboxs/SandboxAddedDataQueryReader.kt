/*
 * Reads the rows a sandbox has added, for one query. The execution plan is built over a bitmap
 * container that wraps the sandbox's input row list, which gives a single row-index iterator.
 * Every dimension field, every measure field and the optional row-index field read through that
 * same iterator. Each call to next therefore moves all the fields to the same row together. Close
 * only closes the read lock taken from the row list, so callers must close the reader when they
 * are done.
 */
package kd.bos.olapServer2.query.sandboxs

import java.io.Closeable

import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.query.QueryExecutionPlan
import kd.bos.olapServer2.selects.DimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.MeasureSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectFieldCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxBitmapResourceContainer
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

class SandboxAddedDataQueryReader(
    query: Query,
    queryExecutionPlan: QueryExecutionPlan,
    sandboxInputRowList: SandboxInputRowList,
    isParallel:Boolean=false
) : IQueryReader {

    private val _readLock: Closeable
    private val sandboxBitmapResourceContainer: SandboxBitmapResourceContainer
    private val queryRowIndexIterator: IRowIndexIterator
    private val _fields: ISelectFieldCollection

    init {
        this.sandboxBitmapResourceContainer =
            SandboxBitmapResourceContainer(sandboxInputRowList)
        // The parallel and serial plans are built over the same container. The choice is fixed
        // here, and all fields below share whichever iterator results.
        this.queryRowIndexIterator = if (isParallel) queryExecutionPlan.buildForParallel(sandboxBitmapResourceContainer) else queryExecutionPlan.build(sandboxBitmapResourceContainer)
        // Sets the capacity of the field collection. For example, 2 dimensions, 3 measures and a
        // row-index field give 2 + 3 + 1 = 6.
        val totalFieldCount =
            query.dimensions.count + query.measures.count + if (query.includeRowIndexField) 1 else 0
        val fields = SelectFieldCollection(
            totalFieldCount
        )
        for (dim in query.dimensions) {
            fields.add(
                DimensionSelectField(
                    dim.name,
                    dim,
                    sandboxInputRowList.getAddedDataDimensionList(dim),
                    queryRowIndexIterator
                )
            )
        }
        // Every measure field gets the same addedDataMeasureList and tells its own values apart
        // only by its name.
        for (measure in query.measures) {
            fields.add(
                MeasureSelectField(
                    measure.name,
                    sandboxInputRowList.addedDataMeasureList,
                    queryRowIndexIterator
                )
            )
        }
        if (query.includeRowIndexField) {
            fields.add(SandboxAddedRowIndexSelectField(queryRowIndexIterator))
        }
        this._fields = fields
        // The lock is held as a Closeable here and released in close.
        this._readLock = sandboxInputRowList.readLock
    }

    override val selectFields: ISelectFieldCollection
        get() = _fields

    /**
     * Fields read the iterator's current position, so their values are only meaningful after next
     * has returned true.
     */
    override fun next(): Boolean {
        return queryRowIndexIterator.next()
    }

    override fun close() {
        _readLock.close()
    }
}
