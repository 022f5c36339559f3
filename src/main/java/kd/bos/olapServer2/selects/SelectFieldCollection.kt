/*
 * Keeps fields in a list for order, index access and iteration, and in a map for lookup by name.
 * add writes both, so a repeated name adds a second list entry while the map keeps only the last.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.tools.Res

/**
 * Fields in reader order, with a lookup by name.
 */
class SelectFieldCollection(capacity: Int) : ISelectFieldCollection {
    private val _fields = ArrayList<ISelectField>(capacity)
    private val _nameMap = HashMap<String, ISelectField>(capacity)

    fun add(field: ISelectField) {
        _fields.add(field)
        _nameMap[field.name] = field
    }

    override val count: Int
        get() = _fields.size

    override operator fun get(index: Int): ISelectField = _fields[index]

    /**
     * An unknown name throws the exception Res builds instead of returning null.
     */
    override operator fun get(name: String): ISelectField =
        _nameMap[name] ?: throw Res.getIndexOutOfBoundsException(Res.CommonException_3, name)

    override fun iterator(): Iterator<ISelectField> = _fields.iterator()

    companion object {
        /**
         * One proxy per query field, named like the real fields, so readers can be swapped behind
         * them.
         */
        fun createSandboxProxySelectFields(query: Query): ISelectFieldCollection {
            // One slot more than dimensions and measures, for the row index proxy when it is
            // added.
            val fields = SelectFieldCollection(query.dimensions.count + query.measures.count + 1)
            for (dim in query.dimensions) {
                fields.add(DimensionSelectFieldProxy(dim.name))
            }
            for (measure in query.measures) {
                fields.add(MeasureSelectFieldProxy(measure.name))
            }
            if (query.includeRowIndexField) {
                fields.add(RowIndexSelectFieldProxy())
            }
            return fields
        }
    }
}
