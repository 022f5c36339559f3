/*
 * Drives a server without replication through OlapServerShell, feeding command lines as a user
 * would and checking the printed lines by position. The companion shell helper swaps System.out
 * and System.err for buffers, runs the lines, restores both streams and fails on any error text.
 * It returns the non-blank output, and ReplicationShellTest reuses it. Only commands that print
 * add lines, so each expected index counts just those outputs, and query results start with two
 * heading lines. Data for write commands comes from JSON files under the temporary root.
 */
package kd.bos.olapServer2.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.tools.JsonHelper

/**
 * The jobs of a none node, driven through the start's shell as a user types them.
 */
class OlapServerShellTest {
    @TempDir
    lateinit var root: Path

    /**
     * trimMargin and the newline removal turn the command into the single line the shell reads.
     */
    private val createCube = """updateMetadata {"name":"sales","action":"create","metadataType":"Cube","properties":{"owner":"t"},
        |"dimensions":[{"name":"Year","members":[{"name":"2020"}]},{"name":"Region","members":[{"name":"North"},{"name":"South"}]}],
        |"measures":[{"name":"Amount"}]}""".trimMargin().replace("\n", "")

    private fun dataFile(name: String, rows: String) = File(root.toFile(), name).also { it.writeText(rows) }.path

    /**
     * The column list a write command takes after its data file path.
     */
    private val save = """{"dimensions":["Year","Region"],"measures":["Amount"]}"""
    private val select = """query {"dimensions":[{"name":"Year"},{"name":"Region"}],"measures":["Amount"]}"""

    @Test
    fun metadataCatalogWriteQueryComputeAndTransactions() {
        val db = File(root.toFile(), "db").path
        val rows = dataFile("rows.json", """[[10,"2020","North"],[20,"2020","South"],[5,"2021","North"]]""")
        // out holds only the lines printed by the commands that print something.
        val out = OlapServer(db).use { server ->
            shell(server, "use sales", createCube,
                """updateMetadata {"action":"create","metadataType":"Member","parentName":"Year","name":"2021"}""",
                """updateMetadata {"action":"create","metadataType":"Member","parentName":"Region","name":"All"}""",
                "cubes", "getMembers sales Year", "getCubeProperties sales",
                "write $rows $save", "getRowCount sales",
                """computing {"mainDimName":"Region","mainMeaName":"Amount","expressionItems":[{"type":"agg","target":"All","factors":{"North":"PLUS","South":"PLUS"}}]}""",
                "beginTransaction WriteTransaction", "write ${dataFile("more.json", """[[7,"2021","South"]]""")} $save", "commit",
                "getTransactionVersion sales", select,
                """updateMetadata {"action":"create","metadataType":"Dimension","name":"Scenario","members":[{"name":"Actual"}]}""",
                """updateMetadata {"action":"create","metadataType":"Measure","name":"Qty"}""", "getCubeMetadata sales", "getRowCount sales")
        }
        assertEquals("sales", out[0])
        assertEquals(listOf("""{"name":"2020"}""", """{"name":"2021"}"""), out.subList(1, 3))
        assertEquals(mapOf("name" to "sales", "owner" to "t"), JsonHelper.mapper.readValue(out[3], Map::class.java))
        // Three rows were stored before computing adds the All members.
        assertEquals("3", out[4])
        // the version the write transaction got is the cube's last committed one
        assertEquals(out[5], out[6])
        // Year index 0 is 2020 and Region index 2 is All. Computing sums 2020 to 10 + 20 = 30 and
        // 2021 to 5, since the 7 for 2021 South is written after it.
        assertEquals(setOf("[10,0,0]", "[20,0,1]", "[5,1,0]", "[30,0,2]", "[5,1,2]", "[7,1,1]"), out.subList(9, out.size - 2).toSet())
        // The regex picks names followed by members, which are dimensions, or by dataType, which
        // are measures, in metadata order.
        assertEquals(listOf("Year", "Region", "Scenario", "Amount", "Qty"),
            Regex("\"name\":\"(\\w+)\",\"(members|dataType)").findAll(out[out.size - 2]).map { it.groupValues[1] }.toList())
        // the rows are kept when a dimension is added
        assertEquals("6", out.last())
    }

    @Test
    fun transactionVersionSurvivesARestart() {
        val db = File(root.toFile(), "db").path
        val write = listOf("beginTransaction WriteTransaction", "write ${dataFile("rows.json", """[[10,"2020","North"]]""")} $save", "commit")
        assertEquals(listOf("2", "2"), OlapServer(db).use { shell(it, "use sales", createCube, *write.toTypedArray(), "getTransactionVersion sales") })
        // A fresh server on the same folder reads the committed version 2 back from disk.
        assertEquals(listOf("2"), OlapServer(db).use { shell(it, "getTransactionVersion sales") })
    }

    @Test
    fun sandboxWritesStayInTheSandbox() {
        // The base row carries Amount 10 and Qty 1, written outside any sandbox.
        val rows = dataFile("rows.json", """[[10,1,"2020","North"]]""")
        val sandbox = """updateMetadata {"name":"sales","action":"create","metadataType":"Cube"}"""
        val both = """query {"dimensions":[{"name":"Year"},{"name":"Region"}],"measures":["Amount","Qty"]}"""
        val out = OlapServer(File(root.toFile(), "db").path).use { server ->
            shell(server, "use sales", createCube, """updateMetadata {"action":"create","metadataType":"Measure","name":"Qty"}""",
                "write $rows " + save.replace("\"Amount\"", "\"Amount\",\"Qty\""),
                "sandbox s1", sandbox, "write ${dataFile("s.json", """[[15,"2020","North"],[3,"2020","South"]]""")} $save", both,
                "sandbox s2", sandbox, "write ${dataFile("q.json", """[[7,"2020","South"]]""")} ${save.replace("Amount", "Qty")}", both,
                "sandbox", both)
        }
        // the sandbox keeps the first measure's value only
        assertEquals(listOf("[15,1,0,0]", "[3,null,0,1]"), out.subList(2, 4))
        // Sandbox s2 sees the base North row, and its South row shows neither measure.
        assertEquals(listOf("[10,1,0,0]", "[null,null,0,1]"), out.subList(6, 8))
        // After the bare sandbox line, the query returns only the base row.
        assertEquals(listOf("[10,1,0,0]"), out.drop(10))
    }

    @Test
    fun builtinServerFunctionsAreListedAndRunOnTheirParameters() {
        val out = OlapServer(File(root.toFile(), "db").path).use { server ->
            shell(server, """executeFunction {"name":"round","parameters":{"digits":"2","value":"3.14159"}}""",
                """executeFunction {"name":"div","parameters":{"left":"10","right":"0","valueOnRightIsZero":"-1"}}""",
                "getFunctionInfo round", "functionDefines").also {
                // a parameter left out does not move the later ones into its place
                val noRight = JsonHelper.mapper.readValue("""{"name":"div","parameters":{"left":"10","valueOnRightIsZero":"-1","digits":"2"}}""", FunctionCommandInfo::class.java)
                assertContains(assertFails { server.executeFunction(noRight, OlapSession("")) }.message!!, "ScriptBuiltinException_1")
            }
        }
        // round to 2 digits gives 3.14, div by zero yields the given -1, and getFunctionInfo lists
        // the parameters in the order value, digits.
        assertEquals(listOf("""{"result":"3.14"}""", """{"result":"-1"}""", """{"name":"round","parameters":["value","digits"]}"""), out.take(3))
        // functionDefines prints one JSON line per built-in function.
        assertEquals(setOf("abs", "decimal", "isEmpty", "round", "div"), out.drop(3).map { JsonHelper.mapper.readValue(it, Map::class.java)["name"] }.toSet())
    }

    companion object {
        /**
         * Runs the lines in one shell and returns what it printed; the shell must report no error.
         */
        internal fun shell(server: OlapServer, vararg lines: String): List<String> {
            val out = ByteArrayOutputStream()
            val err = ByteArrayOutputStream()
            val stdout = System.out
            val stderr = System.err
            // Autoflush makes every print reach the buffer before it is read below.
            System.setOut(PrintStream(out, true))
            System.setErr(PrintStream(err, true))
            try {
                OlapServerShell(server).run(lines.asSequence())
            } finally {
                System.setOut(stdout)
                System.setErr(stderr)
            }
            // Any text on the error stream fails the calling test.
            assertEquals("", err.toString())
            // Blank lines are dropped so output indexes count printed values only.
            return out.toString().lines().filter { it.isNotBlank() }
        }
    }
}
