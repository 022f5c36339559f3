package kd.bos.olapServer2.replication

/**
 * LSN arithmetic and redo file naming. Pages are pageSize bytes, redo files fileSize bytes, and a
 * redo file is named by the LSN it starts at.
 */
object LSNUtil {
    const val pageSize = 8192L
    const val fileSize = 16777216L
    const val redoExtension = ".redo"

    fun prePageLSN(lsn: Long): Long = lsn - pageSize

    fun nextPageLSN(lsn: Long): Long = lsn + pageSize

    fun fileLSN(lsn: Long): Long = Math.floorDiv(lsn, fileSize) * fileSize

    fun nextFileLSN(fileLsn: Long): Long = fileLSN(fileLsn) + fileSize

    fun prevNFileLSN(fileLsn: Long, n: Int): Long = fileLSN(fileLsn) - n * fileSize

    /**
     * lsn is an exclusive end; the result is the exclusive end of the file before the one holding
     * lsn - 1.
     */
    fun prevFileEndLSN(lsn: Long): Long = fileLSN(lsn - 1)

    fun getFileName(fileLsn: Long): String = String.format("%020d", fileLSN(fileLsn)) + redoExtension

    /**
     * first is the file's start LSN, last its exclusive end LSN.
     */
    fun getLsnRangByFileName(nameWithoutExtension: String): LongRange {
        val start = nameWithoutExtension.toLong()
        return start..(start + fileSize)
    }

    /**
     * Parses the LSN of a recovery file named <cubeName>_<lsn>.
     */
    fun getLsnByBackupFileName(nameWithoutExtension: String): Long =
        nameWithoutExtension.substringAfterLast('_').toLong()
}
