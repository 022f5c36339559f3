package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.query.FlatMapQueryReader
import kd.bos.olapServer2.query.QueryExecutionPlan
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

/**
 * A query in a sandbox: the real cube's rows, with the first measure's values updated in the sandbox laid
 * over them (looked up by row index), followed by the rows added in the sandbox.
 */
class SandboxQuerySession(
    private val query: Query,
    realCubeWorkspace: CubeWorkspace,
    private val isParallel: Boolean,
    private val sandboxList: SandboxInputRowList
) : IQuerySession {
    // the real cube is read with the row index, which keys the sandbox updates
    private val _realQuery = Query().also {
        it.dimensions.addAll(query.dimensions)
        it.measures.addAll(query.measures)
        it.filter = query.filter
        it.includeDynamicMemberWhenNullFilter = query.includeDynamicMemberWhenNullFilter
        it.includeRowIndexField = true
    }
    private val _realSession = realCubeWorkspace.createQuerySession(_realQuery, isParallel)
    // one plan for every reader, so parallel readers share its ranges
    private val _addedPlan = QueryExecutionPlan(sandboxList.rowCount, _realQuery.filter)

    override fun createReader(): IQueryReader {
        return FlatMapQueryReader(query, ReaderSource(), ::transField)
    }

    // the sandbox keeps one value a cell: the cube's first measure's
    private val _measures = realCubeWorkspace.metadata.measures

    private fun transField(reader: IQueryReader, field: ISelectField): ISelectField {
        if (field !is IMeasureSelectField) return field
        val isSandboxMeasure = field.name == _measures[0].name
        if (reader !is SandboxAddedDataQueryReader) {
            if (!isSandboxMeasure) return field
            val rowIndexField = reader.selectFields[IRowIndexSelectField.rowIndexFieldName] as IRowIndexSelectField
            return SandboxMeasureSelectField(field, sandboxList.updatedMeasureDictionary, rowIndexField)
        }
        val added: IMeasureSelectField = field
        return object : IMeasureSelectField {
            override val name: String get() = added.name
            override val current: Any? get() = if (isSandboxMeasure) added.current.takeIf { it !== undefined } else null
        }
    }

    override fun close() {
        _realSession.close()
    }

    /**
     * The real cube's reader, then the reader of the added rows; each is created when reached.
     */
    private inner class ReaderSource : IReferenceIterator<IQueryReader> {
        private var _step = 0
        private var _current: IQueryReader? = null

        override val current: IQueryReader
            get() = _current!!

        override fun next(): Boolean {
            _current = when (_step++) {
                0 -> _realSession.createReader()
                1 -> SandboxAddedDataQueryReader(query, _addedPlan, sandboxList, isParallel)
                else -> null
            }
            return _current != null
        }
    }
}
