package kd.bos.olapServer2.replication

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
}
