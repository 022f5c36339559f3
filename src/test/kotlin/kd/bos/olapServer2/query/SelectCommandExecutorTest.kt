/*
 * Tests select queries on cube sales, which has Year (2020, 2021, Total), Region (North, South)
 * and the measure Amount, and holds three rows. The select helper decodes each query's V1 text
 * output into rows of amount and member names, so the tests compare plain values. The tests cover
 * filtering, a filter that matches nothing, and reading computed values from a cube partitioned by
 * Region.
 */
package kd.bos.olapServer2.query

import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.JsonHelper

class SelectCommandExecutorTest {
    @TempDir
    lateinit var root: Path

    private val session = OlapSession("sales")

    private fun dimension(name: String, vararg members: String) = MetadataCommandInfo.DimensionInfo().also { d ->
        d.name = name
        d.members = members.map { m -> MetadataCommandInfo.MemberInfo().also { it.name = m } }
    }

    /**
     * An empty vararg creates an unpartitioned cube. Passing "Region" partitions the cube by
     * Region.
     */
    private fun createServer(vararg partition: String): OlapServer {
        val server = OlapServer(root.toString())
        server.updateMetadata(MetadataCommandInfo().also {
            it.name = "sales"
            it.action = CommandTypes.create
            it.metadataType = MetadataTypes.Cube
            it.dimensions = listOf(dimension("Year", "2020", "2021", "Total"), dimension("Region", "North", "South"))
            it.partitionDimensions = partition.toList()
            it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = "Amount" })
        }, session)
        // 2021 South has no row, which the empty-result test relies on.
        val rows = listOf<Array<Any?>>(arrayOf(10, "2020", "North"), arrayOf(20, "2020", "South"), arrayOf(30, "2021", "North"))
        server.write(SaveCommandInfo().also {
            it.dimensions = listOf("Year", "Region")
            it.measures = listOf("Amount")
        }, rows.iterator(), session)
        return server
    }

    /**
     * Runs the select and decodes the V1 output: header line, "dataValues": line, one array per
     * row of [Amount, Year position, Region position], positions looked up in the header.
     */
    private fun select(server: OlapServer, year: List<String>, region: List<String>): List<List<Any>> {
        val text = server.query(SelectCommandInfo(
            listOf(DimensionFilterItem("Year", year), DimensionFilterItem("Region", region)), listOf("Amount")), session)
        val lines = text.split(System.lineSeparator())
        val header = JsonHelper.mapper.readTree(lines[0])
        assertEquals(listOf("Amount"), header["measures"].map { it.asText() })
        assertEquals(listOf("Year", "Region"), header["dimensions"].map { it["name"].asText() })
        assertEquals("\"dataValues\":", lines[1])
        // Each dimension's member names are listed in header order, so row positions can be turned
        // into names.
        val members = header["dimensions"].map { d -> d["members"].map { it.asText() } }
        return lines.drop(2).map { line ->
            val row = JsonHelper.mapper.readTree(line)
            // row[1] and row[2] are member positions, not names.
            listOf<Any>(row[0].asInt(), members[0][row[1].asInt()], members[1][row[2].asInt()])
        }
    }

    @Test
    fun filteredQueryReturnsExactlyTheMatchingRows() {
        createServer().use { server ->
            assertEquals(listOf(listOf<Any>(10, "2020", "North"), listOf<Any>(20, "2020", "South")),
                select(server, listOf("2020"), emptyList()))
            // Listing both regions gives the same rows as an empty list would.
            assertEquals(listOf(listOf<Any>(30, "2021", "North")), select(server, listOf("2021"), listOf("North", "South")))
        }
    }

    @Test
    fun filterMatchingNothingGivesHeaderAndNoRows() {
        createServer().use { server ->
            assertEquals(emptyList(), select(server, listOf("2021"), listOf("South")))
        }
    }

    @Test
    fun partitionedQueryOfThreeFactorsReadsThemAll() {
        createServer("Region").use { server ->
            val sum = "[Year.2021,Region.North] + [Year.2020,Region.South] + [Year.2020,Region.North]"
            server.computing(ComputingCommandInfo("Year", "Amount", emptyList(), listOf(DragonLambdaExpression("Total", sum))), session)
            // Total is filled for both North and South, each with 60.
            assertEquals(listOf(listOf<Any>(60, "Total", "North"), listOf<Any>(60, "Total", "South")), select(server, listOf("Total"), emptyList()))
        }
    }
}
