package kd.bos.olapServer2.replication

import java.net.ServerSocket
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.transactions.TransactionStatus

class ReplicationTest {
    @TempDir
    lateinit var masterRoot: Path

    @TempDir
    lateinit var slaveRoot: Path

    private fun server(root: Path) = OlapServer(root.toString(), false, -1L, ReplicationContext(0, root.toString()))

    @Test
    fun redoOfMasterWriteTransactionReadsBack() {
        ReplicationTestCube.writeConf(masterRoot.toFile(), true, 0)
        server(masterRoot).use { server ->
            server.start()
            assertEquals(ReplicationStatus.Master, server.status)
            ReplicationTestCube.create(server, true)
            val master = server.currentNode() as ReplicationMaster
            val records = ArrayList<IRedoRecord>()
            RedoRecordReader(server.redoPath, SlaveLSNContext(0, master.currentLSNContext.currentPage, -1)).use {
                while (it.next()) records.add(it.current.record)
            }
            val cubeId = records.filterIsInstance<IDDLRecord>().single().cubeId
            assertTrue(records.filterIsInstance<IDDLRecord>().single().getDDLCommand().contains("\"sales\""))
            val data = records.filter { it.cubeId == cubeId && it !is IDDLRecord }
            assertEquals(listOf(RedoType.TranStatus, RedoType.INSERT, RedoType.INSERT, RedoType.INSERT, RedoType.TranStatus), data.map { it.redoType })
            assertEquals(listOf(TransactionStatus.Active, TransactionStatus.Committed), data.filterIsInstance<ITranStatusRecord>().map { it.tranStatus })
            assertEquals(1, data.map { it.tid }.distinct().size)
            assertEquals(listOf(0L, 1L, 2L), data.filterIsInstance<IDMLRecord>().map { it.rowIndex })
        }
    }

    @Test
    fun writeOnMasterIsSeenOnSlave() {
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        ReplicationTestCube.writeConf(masterRoot.toFile(), true, port)
        ReplicationTestCube.writeConf(slaveRoot.toFile(), false, port)
        server(masterRoot).use { master ->
            master.start()
            server(slaveRoot).use { slave ->
                slave.start()
                assertEquals(ReplicationStatus.Slave, slave.status)
                ReplicationTestCube.create(master, true)
                val deadline = System.currentTimeMillis() + 20000
                while (System.currentTimeMillis() < deadline && (slave.cubes.isEmpty() || slave.getTransactionVersion("sales") < master.getTransactionVersion("sales"))) {
                    Thread.sleep(50)
                }
                assertEquals(master.getTransactionVersion("sales"), slave.getTransactionVersion("sales"))
                assertEquals(3L, slave.getRowCount("sales"))
                assertEquals(ReplicationTestCube.select(master), ReplicationTestCube.select(slave))
            }
        }
    }
}
