/*
 * Checks the redo log of a master and the backup record workspace. The first test starts a master
 * on a temporary root and creates the test cube inside a write transaction. It reads back every
 * redo record from LSN 0 to the master's current page, checks the cube's DDL and transaction
 * records, then walks undo from two end points. The second test lays out increment backup
 * directories of redo files by hand and records their LSN ranges. It then checks lookup by time
 * and redo copying over a range.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.transactions.TransactionStatus
import kd.bos.olapServer2.transactions.UndoRecordIterator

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
            // The reader spans LSN 0 to the master's current page, so it sees every record written
            // so far.
            RedoRecordReader(server.redoPath, SlaveLSNContext(0, master.currentLSNContext.currentPage, -1)).use {
                while (it.next()) records.add(it.current.record)
            }
            val cubeId = records.filterIsInstance<IDDLRecord>().single().cubeId
            assertTrue(records.filterIsInstance<IDDLRecord>().single().getDDLCommand().contains("\"sales\""))
            // Without the DDL, the cube's records are the transaction's Active status, one insert
            // per test row and the Committed status, all under one tid.
            val data = records.filter { it.cubeId == cubeId && it !is IDDLRecord }
            assertEquals(listOf(RedoType.TranStatus, RedoType.INSERT, RedoType.INSERT, RedoType.INSERT, RedoType.TranStatus), data.map { it.redoType })
            assertEquals(listOf(TransactionStatus.Active, TransactionStatus.Committed), data.filterIsInstance<ITranStatusRecord>().map { it.tranStatus })
            assertEquals(1, data.map { it.tid }.distinct().size)
            assertEquals(listOf(0L, 1L, 2L), data.filterIsInstance<IDMLRecord>().map { it.rowIndex })
            // an undo walk ending on a file boundary, or above files without records, still reaches them
            for (end in listOf(LSNUtil.fileSize, 2 * LSNUtil.fileSize + LSNUtil.pageSize)) {
                // The lambda returns each record unchanged; only whether the walk yields anything
                // is checked.
                assertTrue(UndoRecordIterator(server.redoPath, 0, end) { r, _ -> r }.hasNext())
            }
        }
    }

    @Test
    fun incrementBackupsAreFoundAndCopied(@TempDir target: Path) {
        val f = LSNUtil.fileSize
        val backup = BackupRecordWorkspace.create(masterRoot.toString())
        for ((i, range) in listOf(100L to 200L, 200L to 2 * f, 2 * f to 3 * f).withIndex()) {
            val name = "2020010100000$i-increment"
            // Each increment gets redo files named for the first four file starts; file 1 is a
            // full f bytes long, the others one byte.
            for (n in 0..3) File(masterRoot.toFile(), "$name/${LSNUtil.getFileName(n * f)}").apply { parentFile.mkdirs() }
                .let { RandomAccessFile(it, "rw").use { file -> file.setLength(if (n == 1) f else 1) } }
            backup.writeBackupRecord(name, range.first, range.second, 0)
        }
        assertEquals("20200101000001-increment", backup.getLastIncrementBackupBefore(BackupRecordWorkspace.parseBackupTime("20200101000001"))!!.name)
        // the whole redo file of the increment inside the range is copied too, and a later total stops nothing
        backup.writeBackupRecord("20200101000003-total", 3 * f, 3 * f, 3 * f)
        backup.copyRedo(100, 3 * f, target.toString())
        // Copied files are named by their start LSN plus .redo, so dividing by f turns the names
        // into file numbers.
        assertEquals(listOf(1L, 2L, 3L), target.toFile().list()!!.sorted().map { it.removeSuffix(".redo").toLong() / f })
    }
}
