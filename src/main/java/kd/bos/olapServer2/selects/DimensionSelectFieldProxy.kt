/*
 * Stands in for a dimension field until setRealField is called. Reading current before that throws
 * NullPointerException.
 */
package kd.bos.olapServer2.selects

class DimensionSelectFieldProxy(override val name: String) : IDimensionSelectField {
    private var _realField: IDimensionSelectField? = null

    fun setRealField(field: IDimensionSelectField) {
        _realField = field
    }

    override val current: Int
        get() = _realField!!.current
}
