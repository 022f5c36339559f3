/*
 * Each accepted connection becomes a SlaveSession with its own thread and page queue. sync queues
 * every new page in all sessions; acknowledgements, read on a per-slave thread, advance
 * ctx.lastACKLSN through onAck. A session tracks nextLsn, the next page its slave needs, and fills
 * gaps from the redo files.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Ships the master's redo pages to the slaves that connect on _master.bindPort. A slave first gets
 * the pages it lacks from the redo files, then every page synced. With no _master.synSlavesID a
 * synced page counts as acknowledged at once; otherwise only when every listed slave has
 * acknowledged it.
 */
class RedoSender(
    private val conf: ReplicationConf,
    private val ctx: MasterLSNContext,
    private val context: ReplicationContext,
    private val ackTimeStat: TimeStatQueue?
) : Closeable {
    /**
     * Copy-on-write list, so sync can iterate while sessions are added or removed from other
     * threads.
     */
    private val sessions = CopyOnWriteArrayList<SlaveSession>()
    /**
     * The last LSN each slave reported, keyed by server id.
     */
    private val ackedBySlave = ConcurrentHashMap<Int, Long>()
    /**
     * Configured ids are parsed as integers; a non-numeric id throws here.
     */
    private val syncSlaveIDs = conf._master.synSlavesID.map { it.toInt() }.toSet()
    private val redoPath get() = conf._node.redoPath
    private val recoveryFilesPath get() = RecoveryFiles.getOrCreatePath(redoPath)
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var closed = false

    fun start() {
        val server = ServerSocket(conf._master.bindPort)
        serverSocket = server
        // The loop ends when close shuts the server socket and accept throws.
        thread(name = "RedoSender-accept", isDaemon = true) {
            while (!closed) {
                val socket = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                val session = SlaveSession(socket)
                sessions.add(session)
                session.start()
            }
        }
    }

    fun sync(page: RedoPage) {
        // Recovery files are read once per page and shared by all sessions.
        val files = ReplicationProtocol.readRecoveryFiles(page, recoveryFilesPath)
        ackTimeStat?.onSend(page.pageLSN)
        for (session in sessions) {
            session.queue.offerLast(page to files)
        }
        // With no synchronous slaves a page counts as acknowledged as soon as it is queued.
        if (syncSlaveIDs.isEmpty()) {
            ctx.lastACKLSN = page.pageLSN
        }
    }

    fun getReadySlaves(): List<String> = sessions.filter { it.serverID != null }.map { it.toString() }

    private fun onAck(serverID: Int, lsn: Long) {
        ackedBySlave[serverID] = lsn
        ackTimeStat?.onAck(lsn)
        if (syncSlaveIDs.isNotEmpty()) {
            // The slowest listed slave decides; one that never acknowledged gives -1, e.g. acks of
            // 16384 and -1 give -1, so nothing advances.
            val acked = syncSlaveIDs.minOf { ackedBySlave[it] ?: -1L }
            if (acked > ctx.lastACKLSN) ctx.lastACKLSN = acked
        }
    }

    override fun close() {
        closed = true
        serverSocket?.close()
        for (session in sessions) session.close()
        sessions.clear()
    }

    private inner class SlaveSession(private val socket: Socket) : Closeable {
        val queue = LinkedBlockingDeque<Pair<RedoPage, List<Pair<String, ByteArray>>>>()

        @Volatile
        var serverID: Int? = null
        private var nextLsn = 0L

        fun start() {
            thread(name = "RedoSender-${socket.remoteSocketAddress}", isDaemon = true) {
                try {
                    // The handshake must arrive within 10 seconds; afterwards reads wait without
                    // limit for acknowledgements.
                    socket.soTimeout = 10000
                    val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                    val handshake = ReplicationProtocol.readHandshake(input)
                    socket.soTimeout = 0
                    nextLsn = handshake.startLsn
                    // When the slave's recovery-file digest differs, every backup file is sent
                    // before any page.
                    if (!handshake.md5.contentEquals(context.refreshMd5(redoPath))) {
                        for (file in RecoveryFiles.listBackupFiles(recoveryFilesPath)) {
                            ReplicationProtocol.writeFile(out, file.name, file.readBytes())
                        }
                        out.flush()
                    }
                    serverID = handshake.serverID
                    // Acks are read on a separate thread while this thread writes pages; a read
                    // error closes the session.
                    thread(name = "RedoSender-ack-${handshake.serverID}", isDaemon = true) {
                        try {
                            while (!closed) onAck(handshake.serverID, input.readLong())
                        } catch (e: IOException) {
                            close()
                        }
                    }
                    send(out)
                } catch (e: Exception) {
                    if (!closed && !socket.isClosed) OlapLogger.logger.warn("redo sender to ${socket.remoteSocketAddress} stopped: ${e.message}")
                } finally {
                    close()
                }
            }
        }

        private fun send(out: DataOutputStream) {
            while (!closed && !socket.isClosed) {
                val item = queue.pollFirst(100, TimeUnit.MILLISECONDS)
                // Queued pages below nextLsn were already sent from disk and are dropped.
                if (item != null && item.first.pageLSN < nextLsn) continue
                if (item != null && item.first.pageLSN == nextLsn) {
                    sendPage(out, item.first, item.second)
                    continue
                }
                // A queued page ahead of nextLsn goes back to the front while the gap is filled
                // from the redo files.
                if (item != null) queue.offerFirst(item)
                // This disk read also runs when the poll timed out with nothing queued.
                val page = readPage(nextLsn)
                if (page != null) {
                    sendPage(out, page, ReplicationProtocol.readRecoveryFiles(page, recoveryFilesPath))
                } else if (item != null) {
                    // The gap page is not readable from disk yet; the short sleep keeps the loop
                    // from spinning on the requeued page.
                    Thread.sleep(10)
                }
            }
        }

        private fun readPage(lsn: Long): RedoPage? =
            ReadedRedoFile(redoPath, SlaveLSNContext(lsn, LSNUtil.nextPageLSN(lsn), -1L)).use {
                if (it.hasNext()) it.next().page else null
            }

        private fun sendPage(out: DataOutputStream, page: RedoPage, files: List<Pair<String, ByteArray>>) {
            for ((name, bytes) in files) ReplicationProtocol.writeFile(out, name, bytes)
            ReplicationProtocol.writePage(out, page)
            out.flush()
            // Advancing nextLsn after each page sent keeps the queue and disk paths agreeing on
            // what comes next.
            nextLsn = LSNUtil.nextPageLSN(page.pageLSN)
        }

        override fun close() {
            // May run from both the ack thread and the session thread; a second call finds nothing
            // to remove.
            sessions.remove(this)
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }

        override fun toString(): String = "serverID=$serverID,address=${socket.remoteSocketAddress},acked=${ackedBySlave[serverID ?: -1]}"
    }
}
