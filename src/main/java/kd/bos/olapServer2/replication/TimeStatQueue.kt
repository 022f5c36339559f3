package kd.bos.olapServer2.replication

import java.util.concurrent.ConcurrentSkipListMap

/**
 * Round-trip times of redo pages: the send time of each page from startPage on is kept until a
 * slave acknowledges it. timeStat holds the last capacity RTTs in milliseconds.
 */
class TimeStatQueue(private val startPage: Long) {
    private val sendTimes = ConcurrentSkipListMap<Long, Long>()
    private val rtts = ArrayDeque<Long>()

    fun onSend(pageLsn: Long) {
        if (pageLsn >= startPage) sendTimes[pageLsn] = System.currentTimeMillis()
    }

    fun onAck(ackLsn: Long) {
        val now = System.currentTimeMillis()
        val acked = sendTimes.headMap(ackLsn, true)
        val sent = acked.values.toList()
        acked.clear()
        synchronized(rtts) {
            for (t in sent) {
                rtts.addLast(now - t)
                if (rtts.size > capacity) rtts.removeFirst()
            }
        }
    }

    val timeStat: List<Long>
        get() = synchronized(rtts) { rtts.toList() }

    companion object {
        private const val capacity = 100
    }
}
