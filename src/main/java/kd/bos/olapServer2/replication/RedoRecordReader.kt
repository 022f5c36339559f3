package kd.bos.olapServer2.replication

import java.io.Closeable

/**
 * Reads the records of the pages [ctx.start, ctx.end) in order. With consolidateDDL the pieces of
 * a split metadata command come back as one record, whose startPage is the page of its first piece.
 */
class RedoRecordReader(redoPath: String, ctx: SlaveLSNContext, private val consolidateDDL: Boolean = true) : Closeable {
    private val file = ReadedRedoFile(redoPath, ctx)
    private var page: ReadedRedoPage? = null
    private var _current: RecordWithPage? = null

    val current: RecordWithPage
        get() = _current ?: throw NoSuchElementException()

    fun next(): Boolean {
        var record = nextRecord() ?: return false.also { _current = null }
        val startPage = page!!
        if (consolidateDDL && record is IDDLRecord) {
            var ddl: IDDLRecord = record
            while (!ddl.isEofDDL()) {
                ddl = ddl.consolidate(nextRecord() ?: throw IllegalStateException("redo metadata record of tid ${ddl.tid} is incomplete"))
            }
            record = ddl
        }
        _current = RecordWithPage(record, startPage)
        return true
    }

    private fun nextRecord(): IRedoRecord? {
        while (true) {
            val p = page
            if (p != null && p.hasNext()) return p.next()
            if (!file.hasNext()) return null
            page = file.next().also { ReadedRedoPage.checkVersion(it.version) }
        }
    }

    override fun close() {
        file.close()
    }

    class RecordWithPage(val record: IRedoRecord, val startPage: ReadedRedoPage)
}
