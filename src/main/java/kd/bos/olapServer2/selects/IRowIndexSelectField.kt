package kd.bos.olapServer2.selects

/**
 * The "__rowIndex__" field: the global row index, see RowIndexUtil.getRowIndex.
 */
interface IRowIndexSelectField : ISelectField {
    val current: Long

    companion object {
        const val rowIndexFieldName = "__rowIndex__"
    }
}
