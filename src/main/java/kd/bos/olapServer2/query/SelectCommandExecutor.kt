/*
 * Turns a SelectCommandInfo into a Query, opens either a plain session or a dynamic-calculation
 * session, and feeds each result row to a JSON writer or to a consumer. Both buildResult overloads
 * go through read, which chooses between one reader and a pool of workers. RowCopier copies each
 * row into a new array. Dimension values travel as member fixed numbers until output: the stream
 * form writes those numbers, and the consumer form swaps in member names.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcSession
import kd.bos.olapServer2.computingEngine.dynamicCalc.ExpandedDimensionFilter
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.inNames
import kd.bos.olapServer2.selects.DistinctQueryReader
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectWorkerStater
import kd.bos.olapServer2.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer2.shrek.dataSources.SelectMetaDataV1
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Runs a select. A row is the measure values in command order, then the selected dimensions'
 * members. The V1 stream writes the header (each dimension with its member names by position),
 * then "dataValues": and one array per row, members as positions; the consumer gets member names.
 * Large cubes are read by several threads (see SelectWorkerStater) unless top limits the rows.
 */
class SelectCommandExecutor(
    private val info: SelectCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    private val cube = cubeWorkspace.metadata
    /**
     * Dimensions and measures are looked up in the cube by name, in command order; these orders
     * fix the row layout used everywhere below.
     */
    private val dimensions = Array(info.dimensions.size) { cube.dimensions[info.dimensions[it].name] }
    private val measures = Array(info.measures.size) { cube.measures[info.measures[it]] }

    /**
     * For each dimension, the header lists every fixed number from 0 up to nextUnusedPosition
     * together with its member's name, so a reader of the stream can map the numbers back to
     * names.
     */
    fun buildResult(outputStream: OutputStream) {
        val metadata = SelectMetaDataV1()
        for (dim in dimensions) {
            val members = dim.members
            metadata.addDimensionItem(DimensionItemV1(dim.name,
                ArrayList(List(members.nextUnusedPosition) { members.getMemberByFixedNumber(it).name })))
        }
        measures.forEach { metadata.addMeasure(it.name) }
        val writer = QueryJsonWriterV1(metadata, outputStream)
        // All writer fields share one RowValues; each sink call swaps in the new row, and writeRow
        // then reads it through the fields by index.
        val row = RowValues()
        measures.forEachIndexed { i, m -> writer.addMeasureField(RowMeasureField(m.name, row, i)) }
        // Dimension fields read slot measures.size + i, which matches the layout that RowCopier
        // produces.
        dimensions.forEachIndexed { i, d -> writer.addDimensionField(RowDimensionField(d.name, row, measures.size + i)) }
        writer.writeHead()
        read { values ->
            row.values = values
            writer.writeRow()
        }
        writer.writeEnd()
    }

    fun buildResult(consumer: (Array<Any?>) -> Unit) {
        read { values ->
            for (i in dimensions.indices) {
                val index = measures.size + i
                // Rewrites the array in place. For example, with two measures and fixed number 5
                // in slot 2, slot 2 ends up holding member 5's name.
                values[index] = dimensions[i].members.getMemberByFixedNumber(values[index] as Int).name
            }
            consumer(values)
        }
    }

    /**
     * A dimension with no listed values adds no filter. A single filter is used as it is, two or
     * more are ANDed together, and none leaves the query filter null.
     */
    private fun createQuery(): Query {
        val query = Query()
        dimensions.forEach { query.dimensions.add(it) }
        measures.forEach { query.measures.add(it) }
        query.top = info.top
        query.includeDynamicMemberWhenNullFilter = info.includeDynamicMemberWhenNullFilter
        val filters = ArrayList<Filter>()
        for (i in dimensions.indices) {
            val values = info.dimensions[i].values
            if (values.isNotEmpty()) {
                filters.add(dimensions[i].inNames(*values.toTypedArray()))
            }
        }
        query.filter = when (filters.size) {
            0 -> null
            1 -> filters[0]
            else -> AndFilter().also { f -> filters.forEach { f.add(it) } }
        }
        return query
    }

    private fun createSession(query: Query, isParallel: Boolean): IQuerySession {
        // When dynamic calculation is on, the filter is expanded first; a DynamicCalcSession is
        // used only if the expansion contains a dynamic-calculation member.
        if (dynamicCalcEnabled) {
            val expanded = ExpandedDimensionFilter(cube, query.filter, query.includeDynamicMemberWhenNullFilter)
            if (expanded.containDynamicCalc) {
                return DynamicCalcSession(cubeWorkspace, olapWorkspace.tempPool, query, expanded, isParallel, false)
            }
        }
        return cubeWorkspace.createQuerySession(query, isParallel)
    }

    /**
     * Selecting some dimensions and no measure lists each member combination once.
     */
    private fun createReader(session: IQuerySession): IQueryReader {
        val reader = session.createReader()
        // When every dimension is selected or any measure is selected, the session's reader is
        // returned without the distinct wrapper.
        return if (measures.isEmpty() && dimensions.size < cube.dimensions.count) DistinctQueryReader(reader) else reader
    }

    private fun read(sink: (Array<Any?>) -> Unit) {
        val query = createQuery()
        // A top of 0 means no limit. Any other top value forces the single-reader path, so the
        // loop below stops exactly at top rows.
        val top = query.top
        // a distinct read must see every row in one reader
        val isParallel = top == 0L && (measures.isNotEmpty() || dimensions.size == cube.dimensions.count) &&
                cubeWorkspace.rowCount >= Spliterator.smallCubeThresholdConfigItem.value
        // The parallel path also needs rowCount at or above the small-cube threshold. For example,
        // with the default of 1048576, a cube of 1000000 rows is read by one reader.
        createSession(query, isParallel).use { session ->
            if (!isParallel) {
                createReader(session).use { reader ->
                    val copier = RowCopier(reader)
                    var count = 0L
                    // The top check runs before reader.next, so no extra row is fetched once top
                    // rows have been sunk.
                    while ((top == 0L || count < top) && reader.next()) {
                        sink(copier.copy())
                        ++count
                    }
                }
                return
            }
            val lock = Any()
            // The lock makes sink calls from different threads run one at a time, so each row
            // reaches the writer or consumer whole.
            val lockedSink = { values: Array<Any?> -> synchronized(lock) { sink(values) } }
            // a worker the pool starts after the main reader is done finds nothing to do
            val done = AtomicBoolean(false)
            // The count starts at 1 for the calling thread and rises with each request. Once it
            // would exceed defaultWorkerCount the factory returns null, so at most
            // defaultWorkerCount readers run in total.
            val workerCount = AtomicInteger(1)
            val stater = SelectWorkerStater {
                if (done.get() || workerCount.incrementAndGet() > defaultWorkerCount) null
                else ({ if (!done.get()) readAll(session, lockedSink, null) })
            }
            try {
                readAll(session, lockedSink, stater)
            } finally {
                done.set(true)
                stater.waitWorkers()
            }
        }
    }

    private fun readAll(session: IQuerySession, sink: (Array<Any?>) -> Unit, stater: SelectWorkerStater?) {
        createReader(session).use { reader ->
            val copier = RowCopier(reader)
            // Workers get a null stater, so they read until their reader ends; only the main
            // reader also checks canContinue.
            while (reader.next() && (stater == null || stater.canContinue())) {
                sink(copier.copy())
            }
        }
    }

    /**
     * Copies a reader's current row into a new array: measures in command order, then dimension
     * member positions.
     */
    private inner class RowCopier(reader: IQueryReader) {
        /**
         * Fields are looked up by name once per reader. The casts expect measures to be exposed as
         * IMeasureSelectField and dimensions as IDimensionSelectField.
         */
        private val measureFields = Array(measures.size) { reader.selectFields[measures[it].name] as IMeasureSelectField }
        private val dimensionFields = Array(dimensions.size) { reader.selectFields[dimensions[it].name] as IDimensionSelectField }

        fun copy(): Array<Any?> {
            // A new array is made for each row because the consumer, or a worker's sink, receives
            // the row while the reader keeps moving on.
            val values = arrayOfNulls<Any?>(measureFields.size + dimensionFields.size)
            for (i in measureFields.indices) values[i] = measureFields[i].current
            for (i in dimensionFields.indices) values[measureFields.size + i] = dimensionFields[i].current
            return values
        }
    }

    /**
     * Mutable holder, so that fields built once before writing can read whichever row is current.
     */
    private class RowValues {
        var values: Array<Any?> = emptyArray()
    }

    private class RowMeasureField(override val name: String, private val row: RowValues, private val index: Int) : IMeasureSelectField {
        override val current: Any?
            get() = row.values[index]
    }

    private class RowDimensionField(override val name: String, private val row: RowValues, private val index: Int) : IDimensionSelectField {
        /**
         * The cast expects an Int fixed number in the slot, as written by RowCopier from
         * IDimensionSelectField.current.
         */
        override val current: Int
            get() = row.values[index] as Int
    }
}
