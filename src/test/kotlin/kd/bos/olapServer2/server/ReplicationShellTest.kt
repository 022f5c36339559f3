/*
 * Runs replicated servers through the shared shell helper, each node in its own folder of the
 * temporary root. Each folder gets a conf written by ReplicationTestCube.writeConf before the
 * server starts. The tests cover a master's backups, point-in-time backup, redo trace and redo
 * parsing, and restoring those into fresh servers without replication. They also cover start-up
 * rollback of a transaction left open at close, even without the control file, a rollback in the
 * redo trace, a slave that follows a master over a loopback port and takes over, and housekeeping.
 * The write helper yields begin, write and commit lines; dropping the last one leaves a
 * transaction open.
 */
package kd.bos.olapServer2.server

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.replication.ReplicationTestCube
import kd.bos.olapServer2.server.OlapServerShellTest.Companion.shell
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * The jobs of replicated nodes through the start's shell: master status, a backup of one cube at a
 * point in time, backups of the whole database, redo trace, restores, and a slave taking over.
 */
class ReplicationShellTest {
    @TempDir
    lateinit var root: Path

    private fun dir(name: String) = File(root.toFile(), name).also { it.mkdirs() }

    /**
     * The database sits in db under the node folder, which is also passed to the replication
     * context.
     */
    private fun server(rootDir: File) = OlapServer(File(rootDir, "db").path, replicationContext = ReplicationContext(0, rootDir.path))

    private val createCube = """updateMetadata {"name":"sales","action":"create","metadataType":"Cube",
        |"dimensions":[{"name":"Year","members":[{"name":"2020"}]},{"name":"Region","members":[{"name":"North"},{"name":"South"}]}],
        |"measures":[{"name":"Amount"}]}""".trimMargin().replace("\n", "")
    private val save = """{"dimensions":["Year","Region"],"measures":["Amount"]}"""
    private val select = """query {"dimensions":[{"name":"Year"},{"name":"Region"}],"measures":["Amount"]}"""

    /**
     * Each data file is named by nanoTime so repeated writes in one test get separate files.
     */
    private fun write(rows: String) = listOf("beginTransaction WriteTransaction",
        "write ${File(root.toFile(), "${System.nanoTime()}.json").also { it.writeText(rows) }.path} $save", "commit")

    @Test
    fun masterBacksUpTracesAndRestores() {
        val master = dir("master")
        ReplicationTestCube.writeConf(master, true, 0)
        val timeBackup = File(root.toFile(), "sales-time.backup")
        val redoText = File(root.toFile(), "redo.txt")
        val out = server(master).use { server ->
            server.start()
            val before = shell(server, *(listOf("use sales", createCube) + write("""[[10,"2020","North"],[20,"2020","South"]]""") +
                listOf("backupOlap LockTotal", "getBackupRecords", "status")).toTypedArray())
            // The pauses put the chosen time more than a second after the first shell's work and
            // before the second write.
            Thread.sleep(1100)
            val time = System.currentTimeMillis()
            Thread.sleep(50)
            before + shell(server, *(listOf("use sales") + write("""[[99,"2020","North"]]""") + listOf(
                "timeBackup ${timeBackup.path} {\"time\":$time}",
                """getRedoTraceInfo Amount {"Year":"2020","Region":"North"}""", "getReplicationDisplayInfo", "backupOlap Total")).toTypedArray()) +
                shell(server, "parseRedo 0 ${(server.currentNode() as ReplicationMaster).currentLSNContext.currentPage} ${server.redoPath} ${redoText.path}")
        }
        // two inserts, then the update of North
        assertEquals(listOf("insert", "insert", "update"), Regex("^\\[.*, (insert|update)", RegexOption.MULTILINE).findAll(redoText.readText()).map { it.groupValues[1] }.toList())
        // getBackupRecords names the LockTotal backup taken just before.
        assertTrue(out[1].endsWith("-total"), out[1])
        assertEquals("\"Master\"", out[2])
        // The trace of Amount at 2020 North shows the insert of 10, then the update to 99.
        assertEquals(listOf(10L, 99L), out.subList(4, 6).map { Regex("\"newValue\":(\\d+)").find(it)!!.groupValues[1].toLong() })
        assertTrue(out[6].contains("editPage"))

        // Each restore goes into a new folder with no replication, and the two query heading lines
        // are dropped.
        fun restored(vararg lines: String) = OlapServer(File(dir("none${System.nanoTime()}"), "db").path).use { shell(it, "use sales", *lines, select) }.drop(2)
        // The time backup holds the cube as of the chosen time, before 99 was written.
        assertEquals(listOf("[10,0,0]", "[20,0,1]"), restored("recovery ${timeBackup.path} {\"cubeName\":\"sales\"}"))
        // The Total backup ran after the second write, so the database restore includes 99.
        assertEquals(listOf("[99,0,0]", "[20,0,1]"), restored("recoveryOlap ${File(master, "backup").path}"))
    }

    @Test
    fun masterRollsBackAtStartWhatWasOpenAtClose() {
        val master = dir("master")
        ReplicationTestCube.writeConf(master, true, 0)
        // The second write's commit is dropped, leaving its transaction open when the server
        // closes.
        server(master).use { it.start(); shell(it, *(listOf("use sales", createCube) + write("""[[10,"2020","North"]]""") + write("""[[99,"2020","North"]]""").dropLast(1)).toTypedArray()) }
        // Restarting rolls it back, so only the committed 10 remains.
        assertEquals(listOf("[10,0,0]"), server(master).use { it.start(); shell(it, "use sales", select).drop(2) })
    }

    @Test
    fun masterKeepsTheRedoOfAProcessNotClosed() {
        val master = dir("master")
        ReplicationTestCube.writeConf(master, true, 0)
        server(master).use { it.start(); shell(it, *(listOf("use sales", createCube) + write("""[[10,"2020","North"],[20,"2020","South"]]""") + write("""[[99,"2020","North"]]""").dropLast(1)).toTypedArray()) }
        // a killed process leaves no control file
        File(master, "db/olap.control").delete()
        // The committed rows are kept and the open transaction's 99 is still gone.
        assertEquals(listOf("[10,0,0]", "[20,0,1]"), server(master).use { it.start(); shell(it, "use sales", select).drop(2) })
    }

    @Test
    fun redoTraceListsARollback() {
        val master = dir("master")
        ReplicationTestCube.writeConf(master, true, 0)
        val out = server(master).use { it.start(); shell(it, *(listOf("use sales", createCube) + write("""[[10,"2020","North"]]""") + write("""[[99,"2020","North"]]""").dropLast(1) +
            listOf("rollback", """getRedoTraceInfo Amount {"Year":"2020","Region":"North"}""")).toTypedArray()).also { _ ->
            // a second rollback only fails, and the cube stays writable
            val rolledBack = it.beginTransaction("sales", TransactionTypes.WriteTransaction).apply { rollback() }
            assertFails { rolledBack.rollback() }
            shell(it, *(listOf("use sales") + write("""[[7,"2020","South"]]""")).toTypedArray())
        } }
        // Each trace entry reduces to old,new: the insert of 10, the update to 99, then the
        // rollback restoring 10.
        assertEquals(listOf("null,10", "10,99", "99,10"), out.drop(2).map { Regex("\"oldValue\":(\\w+),\"newValue\":(\\w+)").find(it)!!.groupValues.drop(1).joinToString(",") })
    }

    @Test
    fun slaveFollowsMasterAndTakesOver() {
        // Binding port 0 and closing the socket yields a free loopback port for the master to bind
        // and the slave to reach.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val masterRoot = dir("master")
        val slaveRoot = dir("slave")
        ReplicationTestCube.writeConf(masterRoot, true, port)
        ReplicationTestCube.writeConf(slaveRoot, false, port)
        // The block returns a second server on the slave folder, started after the first slave
        // closes and kept running after the master closes.
        val restarted = server(masterRoot).use { master ->
            master.start()
            server(slaveRoot).use { slave ->
                slave.start()
                shell(master, *(listOf("use sales", createCube) + write("""[[10,"2020","North"]]""")).toTypedArray())
                // The slave catches up on its own, so the test polls until the cube and its one
                // row arrive.
                waitFor { slave.cubes.isNotEmpty() && slave.getRowCount("sales") == 1L }
                // The first output is the status, then two query heading lines before the rows.
                assertEquals(listOf("\"Slave\"", "[10,0,0]"), shell(slave, "use sales", "status", select).let { listOf(it[0]) + it.drop(3) })
                // a sandbox on the slave takes no writes either
                assertContains(assertFails { shell(slave, "use sales", "sandbox s1", """updateMetadata {"name":"sales","action":"create","metadataType":"Cube"}""",
                    write("""[[7,"2020","South"]]""")[1]) }.message!!, "ActionWrite is not allowed")
            }
            server(slaveRoot).apply { start() }
        }
        restarted.use { slave ->
            shell(slave, "slaveToMaster")
            // The takeover is polled for rather than expected at once.
            waitFor { slave.status == ReplicationStatus.Master }
            // the restarted slave goes on from the versions it replayed
            assertEquals(listOf("3", "[7,0,1]"), shell(slave, *(listOf("use sales") + write("""[[7,"2020","South"]]""") + select).toTypedArray()).let { listOf(it[0], it.last()) })
        }
    }

    @Test
    fun housekeepingOnMaster() {
        val master = dir("master")
        ReplicationTestCube.writeConf(master, true, 0)
        OlapServer(File(master, "db").path, true, 1L, ReplicationContext(0, master.path)).use { server ->
            server.start()
            val tmp = File(RecoveryFiles.getOrCreatePath(server.redoPath))
            // The tmp file names embed a millisecond time, eight days ago for old and now for
            // young.
            val old = File(tmp, "a_${System.currentTimeMillis() - 8L * 24 * 3600 * 1000}.tmp").also { it.writeText("") }
            val young = File(tmp, "b_${System.currentTimeMillis()}.tmp").also { it.writeText("") }
            shell(server, *(listOf("use sales", createCube) + write("""[[10,"2020","North"]]""")).toTypedArray())
            // the GC runs every second meanwhile
            Thread.sleep(1500)
            assertEquals(listOf("[10,0,0]"), shell(server, "use sales", "checkExecuteByFreeSpace", "cleanRecoveryTmpFiles",
                "backupOlap LockTotal", "cleanReplicationBackup 1", select).drop(2))
            // Cleaning removed the eight-day-old file and kept the new one.
            assertEquals(listOf(false, true), listOf(old.exists(), young.exists()))
            // After cleanReplicationBackup 1, one backup record remains.
            assertEquals(1, server.getBackupRecords().size)
        }
    }

    /**
     * Polls every 50 ms for up to 20 seconds, then asserts once more so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(condition())
    }
}
