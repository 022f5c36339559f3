/*
 * Walks the redo log files backward, from rightLSN down to a floor, and hands out the records
 * chosen by candidate, newest first. The constructor works out the floor and loads the records of
 * the newest file range onto a stack. hasNext steps back one file at a time, loading each, until
 * records are stacked or the floor file has been read. next only pops from that stack, so each
 * call must follow a hasNext that returned true.
 */
package kd.bos.olapServer2.transactions

import java.util.Stack
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.IRedoRecord
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.ReadedRedoFile
import kd.bos.olapServer2.replication.ReadedRedoPage
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.tools.Res

/**
 * candidate returns the record to keep, or null to drop it.
 */
class UndoRecordIterator(private val redoPath: String, leftLSN: Long, rightLSN: Long, private val candidate: (IRedoRecord, ReadedRedoPage) -> IRedoRecord?) : Iterator<IRedoRecord> {
    private val records = Stack<IRedoRecord>()
    private var curFileStart = 0L
    private var curFileEnd = 0L
    /**
     * Lowest LSN ever read, e.g. leftLSN 500 with oldest file starting at 1000 gives 1000.
     */
    private val canReadMinLSN: Long

    init {
        // If the path is not a readable directory, or holds no .redo files, the minimum falls back
        // to 0 and the floor becomes leftLSN.
        val minFileLSN = Paths.get(redoPath).toFile().listFiles()
                ?.filter { it.isFile && it.name.endsWith(".redo") }
                ?.map { LSNUtil.getLsnRangByFileName(it.nameWithoutExtension).first }
                ?.minOrNull() ?: 0L
        canReadMinLSN = Math.max(leftLSN,minFileLSN)
        curFileEnd = rightLSN
        // The first read covers the start of the file holding the last page before rightLSN up to
        // rightLSN, clipped to the floor.
        curFileStart = Math.max(LSNUtil.fileLSN(rightLSN - 1),canReadMinLSN)
        pushFileRecords()
    }

    private fun switchToPrevFile() {
        // Start steps back one file but is clamped to the floor, so hasNext's equality test
        // against the floor ends the walk.
        curFileStart = Math.max(LSNUtil.prevNFileLSN(curFileStart, 1),canReadMinLSN)
        curFileEnd = LSNUtil.prevFileEndLSN(curFileEnd)
    }

    private fun pushFileRecords() {
        val slaveContext = SlaveLSNContext(curFileStart, curFileEnd, -1)
        ReadedRedoFile(redoPath, slaveContext).use { redoFile ->
            while (redoFile.hasNext()) {
                val page = redoFile.next()
                when (page.version) {
                    in 0..2 -> {
                        // records are stacked so that they are handed out newest first
                        while (page.hasNext()) {
                            val record = page.next()
                            candidate(record, page)?.apply {
                                records.push(this)
                            }
                        }
                    }
                    else -> {
                        // Any version outside 0..2 aborts the whole read; use still closes the
                        // file.
                        throw Res.getNotSupportedException("replay error,not support new page version.")
                    }
                }
            }
        }
    }

    override fun hasNext(): Boolean {
        // The floor file is already loaded, so no earlier file remains.
        if(curFileStart == canReadMinLSN){
            return records.any()
        }
        // Files whose records were all dropped leave the stack empty, so the loop keeps stepping
        // back.
        while (records.empty() && curFileStart != canReadMinLSN) {
            switchToPrevFile()
            pushFileRecords()
        }
        return records.any()
    }

    override fun next(): IRedoRecord {
        // Does not load files; on an empty stack java.util.Stack throws EmptyStackException.
        return records.pop()
    }
}
