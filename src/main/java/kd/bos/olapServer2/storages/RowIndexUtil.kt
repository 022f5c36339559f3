package kd.bos.olapServer2.storages

/**
 * A global row index packs a partition position (-1 when the cube is not partitioned) above the
 * row index within that partition. Without partition the global index equals the row index.
 */
object RowIndexUtil {
    private const val rowIndexBits = 39
    private const val rowIndexMask = (1L shl rowIndexBits) - 1

    fun getRowIndex(partitionPosition: Int, rowIndex: Long): Long =
        ((partitionPosition + 1).toLong() shl rowIndexBits) or rowIndex

    fun getPartitionRowIndex(globalRowIndex: Long): Long = globalRowIndex and rowIndexMask

    fun getPartitionPosition(globalRowIndex: Long): Int = (globalRowIndex ushr rowIndexBits).toInt() - 1
}
