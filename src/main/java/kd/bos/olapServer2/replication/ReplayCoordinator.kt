/*
 * Runs redo replay on one worker thread. start() launches the worker. Each pass opens the redo
 * files from ctx.nextReadPage up to the pages readable at that moment, merges DDL that is split
 * over several records, tracks open transactions and hands every record to a RedoReplayer. ctx is
 * shared with whoever writes pages, and that writer moves ctx.nextWritePage. A live context polls
 * every 10 ms when nothing new is readable. close() sets the stop flag and joins the worker.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionStatus
import kotlin.concurrent.thread

/**
 * Replays the redo pages of [ctx.nextReadPage, ctx.end) on its own thread, moving
 * ctx.nextReadPage past each replayed page. A live slave context (end Long.MAX_VALUE) waits for
 * pages as they are written; a bounded one fails on a page that is missing. Unless isIncrement,
 * ctx.checkPoint follows the last page after which no transaction was open.
 */
class ReplayCoordinator(
    private val olap: OlapWorkspace,
    private val ctx: SlaveLSNContext,
    private val redoPath: String,
    private val logger: OlapLogger,
    private val isIncrement: Boolean = false
) : Closeable {
    /**
     * Set by the worker when replay throws, after which the worker ends.
     */
    @Volatile
    var isError = false
        private set

    @Volatile
    private var closed = false
    private var worker: Thread? = null
    /**
     * Keys are (cubeId, tid) pairs. A pair is open from its Active status record until any other
     * status for it arrives.
     */
    private val openTransactions = HashSet<Pair<Int, Long>>()

    fun start() {
        worker = thread(name = "ReplayCoordinator") {
            RedoReplayer(olap, RecoveryFiles.getOrCreatePath(redoPath)).use { replayer ->
                try {
                    run(replayer)
                } catch (e: Throwable) {
                    isError = true
                    logger.error(e) { "redo replay failed at page ${ctx.nextReadPage}" }
                }
            }
        }
    }

    private fun run(replayer: RedoReplayer) {
        var pendingDDL: IDDLRecord? = null
        while (!closed && ctx.nextReadPage < ctx.end) {
            var replayed = false
            // A new reader on each pass bounds reading at readablePageEnd as of now, so pages
            // written later are seen on the next pass.
            ReadedRedoFile(redoPath, SlaveLSNContext(ctx.nextReadPage, ctx.readablePageEnd, -1L)).use { file ->
                while (!closed && file.hasNext()) {
                    val page = file.next()
                    ReadedRedoPage.checkVersion(page.version)
                    while (page.hasNext()) {
                        var record = page.next()
                        if (record is IDDLRecord) {
                            // DDL parts are merged until isEofDDL, and only the complete DDL
                            // reaches tracking and replay.
                            val ddl = pendingDDL?.consolidate(record) ?: record
                            pendingDDL = if (ddl.isEofDDL()) null else ddl
                            if (pendingDDL != null) continue
                            record = ddl
                        }
                        trackTransaction(record)
                        replayer.replay(record, page)
                    }
                    ctx.nextReadPage = LSNUtil.nextPageLSN(page.pageLSN)
                    // For example, if tid 7 of cube 3 is still Active at the end of a page,
                    // checkPoint stays where it was.
                    if (!isIncrement && openTransactions.isEmpty() && pendingDDL == null) {
                        ctx.checkPoint = ctx.nextReadPage
                    }
                    replayed = true
                }
            }
            replayer.close()
            if (!replayed && !closed) {
                // Only a live context may wait for pages. A bounded one with nothing left to read
                // fails.
                check(ctx.end == Long.MAX_VALUE) { "redo page ${ctx.nextReadPage} not found in $redoPath" }
                Thread.sleep(10)
            }
        }
    }

    private fun trackTransaction(record: IRedoRecord) {
        if (record is ITranStatusRecord) {
            when (record.tranStatus) {
                TransactionStatus.Active -> openTransactions.add(record.cubeId to record.tid)
                else -> openTransactions.remove(record.cubeId to record.tid)
            }
        }
    }

    override fun close() {
        closed = true
        worker?.join()
    }
}
