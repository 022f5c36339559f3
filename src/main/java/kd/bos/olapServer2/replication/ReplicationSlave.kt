/*
 * start() connects first, then opens the redo writer, starts a ReplayCoordinator and a daemon
 * receiver thread, and switches the workspace to Slave. ctx is shared: the receiver moves
 * nextWritePage after each page is forced to disk, and the coordinator moves nextReadPage and
 * checkPoint. close() saves those positions into a new control file. close() stops the receiver
 * before closing the coordinator and the file, since the receiver writes through the file.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kd.bos.olapServer2.storages.OlapWorkspace
import kotlin.concurrent.thread

/**
 * Replica node: connects to the master at _slave.host:_slave.port, writes the pages it receives
 * into its own redo files, acknowledges each one and replays them with a ReplayCoordinator. A lost
 * connection is retried every second until close.
 */
class ReplicationSlave(
    private val olapWorkspace: OlapWorkspace,
    private val conf: ReplicationConf,
    private val context: ReplicationContext
) : IReplicationSlave {
    private val redoPath get() = conf._node.redoPath
    private val controlConfig = OlapControlFile.readControlConfig(olapWorkspace.rootPath).controlConfig
    /**
     * Receiving and replay resume at the recovery end of the saved control file, with no upper
     * bound.
     */
    private val ctx = SlaveLSNContext(controlConfig.recoveryEndLSN, Long.MAX_VALUE, controlConfig.checkPointLSN)
    private var file: WritedRedoFile? = null
    private var coordinator: ReplayCoordinator? = null
    private var receiver: Thread? = null

    /**
     * Kept so that close() can close the socket and unblock a receiver waiting on readByte.
     */
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var closed = false

    val controlFileManager = ControlFileManager()

    override fun start() {
        // Connecting before anything else means an unreachable master fails start() with nothing
        // opened.
        val first = connect()
        file = WritedRedoFile(redoPath, ctx, conf._node.redoKeepSegments)
        coordinator = ReplayCoordinator(olapWorkspace, ctx, redoPath, context.workspace.logger).also { it.start() }
        receiver = thread(name = "ReplicationSlave-receiver", isDaemon = true) {
            var current: Socket? = first
            while (!closed) {
                try {
                    receive(current ?: connect())
                } catch (e: Exception) {
                    if (!closed) {
                        context.workspace.logger.warn { "replication from ${conf._slave.host}:${conf._slave.port} lost: ${e.message}" }
                        Thread.sleep(1000)
                    }
                }
                // Once the first connection ends, each later pass reconnects.
                current = null
            }
        }
        context.workspace.switchStatus(ReplicationStatus.Slave)
    }

    private fun connect(): Socket {
        val s = Socket()
        s.connect(InetSocketAddress(conf._slave.host, conf._slave.port), 10000)
        val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        // Asks for pages starting at nextWritePage, the first page not yet written here.
        ReplicationProtocol.writeHandshake(out, conf._node.serverID, ctx.nextWritePage, context.refreshMd5(redoPath))
        socket = s
        return s
    }

    private fun receive(s: Socket) {
        s.use {
            val input = DataInputStream(BufferedInputStream(s.getInputStream()))
            val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
            val pageBytes = LSNUtil.pageSize.toInt()
            while (!closed) {
                when (input.readByte()) {
                    ReplicationProtocol.PAGE -> {
                        val bytes = ByteArray(pageBytes)
                        input.readFully(bytes)
                        val page = RedoPage(bytes)
                        // A page out of order drops the connection, and the reconnect asks again
                        // from nextWritePage.
                        if (page.pageLSN != ctx.nextWritePage) throw IOException("expected redo page ${ctx.nextWritePage}, got ${page.pageLSN}")
                        file!!.writePage(page)
                        ctx.nextWritePage = LSNUtil.nextPageLSN(page.pageLSN)
                        // The ack goes out only after writePage has forced the page to disk.
                        out.writeLong(page.pageLSN)
                        out.flush()
                    }
                    ReplicationProtocol.FILE -> {
                        val name = input.readUTF()
                        val bytes = ByteArray(input.readInt())
                        input.readFully(bytes)
                        val target = File(RecoveryFiles.getOrCreatePath(redoPath), name)
                        // A file that already exists is kept as it is, so one resent after a
                        // reconnect is not rewritten.
                        if (!target.exists()) target.writeBytes(bytes)
                    }
                    else -> throw IOException("unknown replication message")
                }
            }
        }
    }

    override fun totalBackup() {
        OlapBackup(context.workspace.backupRecordWorkspace).totalBackup(olapWorkspace, ctx.nextReadPage)
    }

    override fun incrementBackup() {
        OlapBackup(context.workspace.backupRecordWorkspace).incrementBackup(ctx.nextReadPage, ctx.checkPoint, redoPath)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val data = HashMap<String, Any>()
        data["master"] = Pair("Master", "${conf._slave.host}:${conf._slave.port}")
        // prePageLSN turns the next expected page into the last page received or replayed.
        data["receivedLsn"] = Pair("已接收页LSN", LSNUtil.prePageLSN(ctx.nextWritePage))
        data["replayedLsn"] = Pair("已回放页LSN", LSNUtil.prePageLSN(ctx.nextReadPage))
        data["checkPoint"] = Pair("检查点", ctx.checkPoint)
        return data
    }

    override fun close() {
        closed = true
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        // Closing the socket makes the receiver's read throw, and with closed set its loop ends.
        // The receiver is joined before the file closes because it writes through the file.
        receiver?.join()
        coordinator?.close()
        file?.close()
        // The control file is saved only when start() got as far as creating the coordinator.
        if (coordinator != null) controlFileManager.reCreateControlFile()
    }

    /**
     * Saves the replayed position as the node's control file.
     */
    inner class ControlFileManager {
        fun reCreateControlFile() {
            // The replay position is saved as the recovery end too, so a restart resumes replay at
            // the first page not yet replayed.
            OlapControlFile(ControlConfig(ctx.nextReadPage, ctx.nextReadPage, ctx.checkPoint), ControlHead()).save(olapWorkspace.rootPath)
        }
    }
}
