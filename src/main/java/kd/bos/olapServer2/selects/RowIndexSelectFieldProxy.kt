/*
 * Forwards the row index to a real field set later, always under the fixed row index field name.
 */
package kd.bos.olapServer2.selects

class RowIndexSelectFieldProxy : IRowIndexSelectField {
    private var _realField: IRowIndexSelectField? = null

    fun setRealField(field: IRowIndexSelectField) {
        _realField = field
    }

    override val name: String
        get() = IRowIndexSelectField.rowIndexFieldName

    override val current: Long
        get() = _realField!!.current
}
