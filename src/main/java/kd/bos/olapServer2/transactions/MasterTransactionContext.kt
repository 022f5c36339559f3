package kd.bos.olapServer2.transactions

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.ReplicationMaster

class MasterTransactionContext(private val master: ReplicationMaster) {
    val activeWriteTranCount: AtomicInteger = AtomicInteger(0)

    // Moves the checkpoint to the current page only when no other write transaction is active
    // and no new page was started meanwhile.
    fun tryCheckPoint() {
        val currentLSN = master.currentLSNContext.currentPage
        // Nothing to do when the checkpoint already sits on the current page.
        if (master.currentLSNContext.checkPoint == currentLSN) return
        // A count of 1 means no write transaction is active.
        if (activeWriteTranCount.incrementAndGet() == 1 && master.currentLSNContext.currentPage == currentLSN) {
            master.currentLSNContext.checkPoint = currentLSN
        }
        // Always undone, whether or not the checkpoint moved, so the count returns to its prior
        // value.
        activeWriteTranCount.decrementAndGet()
    }

    val currentLsn
        get() = LSNUtil.nextPageLSN(master.currentLSNContext.flushLSN)

    val checkPointLsn
        get() = master.currentLSNContext.checkPoint

    val redoPath
        get() = master.conf._node.redoPath
}
