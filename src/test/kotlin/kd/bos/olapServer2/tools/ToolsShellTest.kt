/*
 * Drives the maintenance tools through the shell helper of a second OlapServer opened on its own
 * "tools" path, so the commands act on the paths they name. Each test first builds a database with
 * the helpers below and closes it by leaving `use`. It then runs the tools and reopens the result
 * to read it back with the select query. Every server is opened inside `use`, so no test leaves
 * one open while a tool works on the same files.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationTestCube
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapServerShellTest.Companion.shell

/**
 * The maintenance tools through the start's shell, on databases no server holds open.
 */
class ToolsShellTest {
    /**
     * JUnit injects a fresh directory for each test, so every database, row file and backup of one
     * test is kept apart from the others; lateinit because JUnit sets it after construction.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Gives the string form of a file under root, as the shell commands take paths as plain text.
     */
    private fun path(name: String) = File(root.toFile(), name).path

    /**
     * Newlines are removed after trimMargin so the whole cube definition fits on one shell command
     * line; the cube has Year (2020), Region (North, South) and the measure Amount.
     */
    private val createCube = """{"type":"metadata","name":"sales","action":"create","metadataType":"Cube",
        |"dimensions":[{"name":"Year","members":[{"name":"2020"}]},{"name":"Region","members":[{"name":"North"},{"name":"South"}]}],
        |"measures":[{"name":"Amount"}]}""".trimMargin().replace("\n", "")
    /**
     * The row files put the measure first and then the dimensions in this order, e.g.
     * [10,"2020","North"] is Amount 10 for 2020 and North.
     */
    private val save = """{"type":"save","dimensions":["Year","Region"],"measures":["Amount"]}"""
    /**
     * The expectations read each result row as the amount followed by member positions, e.g.
     * [7,0,1] is 7 for 2020 (0) and South (1).
     */
    private val select = """query {"dimensions":[{"name":"Year"},{"name":"Region"}],"measures":["Amount"]}"""

    /**
     * Spread with * into the shell arguments so the command runs inside its own committed
     * WriteTransaction.
     */
    private fun transaction(command: String) = arrayOf("beginTransaction WriteTransaction", command, "commit")

    /**
     * A database holding the cube sales with one row, written in a transaction; returns its backup file when asked.
     */
    private fun database(db: String, backup: String? = null) {
        // The single row puts 10 on 2020 and North, the value the other tests look for.
        val rows = File(root.toFile(), "rows.json").also { it.writeText("""[[10,"2020","North"]]""") }
        // listOfNotNull yields an empty list when backup is null, so the backup command is
        // appended only when a path is given, after the committed write.
        OlapServer(db).use { shell(it, "use sales", "updateMetadata $createCube", *transaction("write ${rows.path} $save"), *listOfNotNull(backup?.let { b -> "backup $b {}" }).toTypedArray()) }
    }

    /**
     * Reopens the database, runs the select and any extra commands, and drops the first two output
     * lines so callers compare only what follows.
     */
    private fun rows(db: String, vararg more: String) = OlapServer(db).use { shell(it, "use sales", select, *more) }.drop(2)

    private fun tools(vararg lines: String) = OlapServer(path("tools")).use { shell(it, *lines) }

    @Test
    fun cubeMetadataIsDowngradedAndValuesCleared() {
        val db = path("db")
        database(db)
        val cubePath = File(db, "sales")
        // The metadata is read and the server closed again before the tools touch the cube folder.
        val metadata = OlapServer(db).use { it.getCubeMetadata("sales") }
        // Downgrade runs before desensitization, both on the closed cube folder.
        tools("downgradeMetadata ${cubePath.path}", "databaseDesensitization ${cubePath.path}")
        assertTrue(File(cubePath, "cube.json").exists())
        assertFalse(File(cubePath, "cube.metaE2").exists())
        assertEquals(metadata, OlapServer(db).use { it.getCubeMetadata("sales") })
        // Only checks that the amount 10 is gone, not what replaced it.
        assertFalse(rows(db).any { it.startsWith("[10,") })
    }

    @Test
    fun cubesAreRebuiltFromCommandLogs() {
        val backup = path("sales.backup")
        val db = path("db")
        // The backup is taken after the first commit, so it holds only the row with 10.
        database(db, backup)
        // Its row puts 7 on South; the computing step that follows sets North to North + South.
        val more = File(root.toFile(), "more.json").also { it.writeText("""[[7,"2020","South"]]""") }
        // every command of a transaction is logged, and an empty transaction's id too
        OlapServer(db).use { shell(it, "use sales", "beginTransaction WriteTransaction", "write ${more.path} $save",
            """computing {"mainDimName":"Region","mainMeaName":"Amount","expressionItems":[{"type":"dragonLambda","expressLeft":"North","expression":"North + South"}]}""",
            "commit", "beginTransaction WriteTransaction", "commit") }
        // a master's rolled-back write is not logged
        val master = File(root.toFile(), "master").also { ReplicationTestCube.writeConf(it, true, 0) }
        val rolledBack = File(root.toFile(), "rolledBack.json").also { it.writeText("""[[999,"2020","North"]]""") }
        // The master keeps its own database under master/db, so its log differs from db's log.
        OlapServer(File(master, "db").path, replicationContext = ReplicationContext(0, master.path)).use { it.start()
            shell(it, "use sales", "updateMetadata $createCube", *transaction("write ${more.path} $save"), "beginTransaction WriteTransaction", "write ${rolledBack.path} $save", "rollback") }
        // The cube folder holds the command logs that the redo commands read.
        val logs = File(db, "sales").path
        // Four rebuilds: the whole database, backup plus logs, logs alone, and the master's logs,
        // each into its own target.
        tools("totalTransactionLogRedo $db ${path("rebuilt")}", "transactionLogRedo ${path("redone")} sales $backup $logs",
            "transactionLogRedo ${path("logsOnly")} sales $logs", "transactionLogRedo ${path("fromMaster")} sales ${File(master, "db/sales").path}")
        // North is 17 = 10 from the first transaction + 7 from South via North + South; South
        // stays 7.
        assertEquals(listOf("[17,0,0]", "[7,0,1]", "4"), rows(db, "getTransactionVersion sales"))
        // a rebuilt cube opens with the version it was rebuilt to
        for (rebuilt in listOf("rebuilt", "redone", "logsOnly")) assertEquals(rows(db, "getTransactionVersion sales"), rows(path(rebuilt), "getTransactionVersion sales"), rebuilt)
        // Only the committed 7 on South survives; neither 999 from the rolled-back write nor any
        // North value appears.
        assertEquals(listOf("[7,0,1]", "3"), rows(path("fromMaster"), "getTransactionVersion sales"))
    }

    @Test
    fun aFailingCubeLetsTheOthersBeRebuilt() {
        val source = File(root.toFile(), "source")
        listOf("x", "y").forEach { File(source, it).mkdirs() }
        // the cube listed first fails at once, while the other one is still being rebuilt
        val (failing, other) = source.listFiles()!!.toList()
        // Each entry is its 1-based id, an empty traceId, offset 0 and the command's byte length
        // in hex, then the command itself; the first command is the renamed cube creation.
        fun log(cube: File, measure: String, saves: Int) = File(cube, "commands_1_1.log2").writeText(
            "id:LongHexadecimal, traceId:LongHexadecimal, timeOffset:LongHexadecimal, dataLength:LongHexadecimal, command:Stream\n" +
            (listOf(createCube.replace("sales", cube.name)) + List(saves) { save.replace("Amount", measure) + "\n[[$it,\"2020\",\"North\"]]" })
                .mapIndexed { i, c -> "${i + 1},,0,${c.toByteArray().size.toString(16)}\n$c\n" }.joinToString(""))
        // Its one save names the measure Nope, which the created cube does not define.
        log(failing, "Nope", 1)
        // 1000 saves write 0 through 999 into 2020/North in turn.
        log(other, "Amount", 1000)
        // Called directly rather than through the shell, the failure is expected to surface as an
        // ExecutionException.
        assertFailsWith<ExecutionException> { CubeTool().totalTransactionLogRedo(source.path, path("rebuilt")) }
        // 999 is the last save's value, not 0+1+…+999 = 499500, so each save replaces the cell;
        // the other cube is complete despite the failure.
        assertEquals(listOf("[999,0,0]"), OlapServer(path("rebuilt")).use { shell(it, "use ${other.name}", select) }.drop(2))
    }

    @Test
    fun controlFilesAndOfflineBackup() {
        database(path("db"))
        // The control files are written and then read back, and the database is backed up to bk
        // and recovered from there into db2.
        val out = tools("updateLSNControl ${path("lsn.control")} 5 9", "readLSNControl ${path("lsn.control")}",
            "updateOlapControl ${path("olap.control")} 1 2 3", "readOlapControl ${path("olap.control")}",
            "totalBackup ${path("db")} ${path("bk")}", "totalRecovery ${path("bk")} ${path("db2")}")
        // No drop(2) here, so only the two reads may print a line; the writes, backup and recovery
        // must print nothing.
        assertEquals(listOf("""{"first":5,"second":9}""", """{"first":1,"second":2,"third":3}"""), out)
        // The recovered copy holds the single row written by database().
        assertEquals(listOf("[10,0,0]"), rows(path("db2")))
    }
}
