package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * Reads the query's fields from one cube workspace at the rows the iterator yields. A dimension
 * missing from a partition's cube is a partition dimension, fixed to the partition's member.
 */
internal class CubeQueryReader(
    workspace: AbstractCubeWorkspace,
    query: Query,
    rowCount: Long,
    private val rowIndexItr: IRowIndexIterator,
    partitionItem: IPartitionItem? = null
) : IQueryReader {
    private val _fields: SelectFieldCollection

    init {
        val cube = workspace.metadata
        val pool = workspace.resourcePool
        val storage = pool.dataStorage
        val splitCount = minOf(pool.splitCount, rowCount)
        val fields = SelectFieldCollection(query.dimensions.count + query.measures.count + 1)
        for (dim in query.dimensions) {
            val own = cube.dimensions.tryGet(dim.name)
            fields.add(
                if (own == null) FixedDimensionSelectField(dim.name, partitionItem!!.getFixedMember(dim).position)
                else DimensionSelectField(dim.name, own, storage.createImmutableListInt(own, splitCount, rowCount), rowIndexItr)
            )
        }
        for (measure in query.measures) {
            val values = storage.createImmutableListMeasure(cube.measures[measure.name], rowCount)
            fields.add(MeasureSelectField(measure.name, values, rowIndexItr))
        }
        if (query.includeRowIndexField) {
            fields.add(RowIndexSelectField(rowIndexItr, partitionItem?.position ?: -1))
        }
        _fields = fields
    }

    override val selectFields: ISelectFieldCollection
        get() = _fields

    override fun next(): Boolean = rowIndexItr.next()

    /**
     * The resources are owned by the session.
     */
    override fun close() {
    }
}
