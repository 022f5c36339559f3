package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.*
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.JsonHelper

class TmpParallelComputingTest {
    @TempDir
    lateinit var root: Path
    private val session = OlapSession("c")

    private fun dimension(name: String, members: List<String>) = MetadataCommandInfo.DimensionInfo().also { d ->
        d.name = name
        d.members = members.map { m -> MetadataCommandInfo.MemberInfo().also { it.name = m } }
    }

    @Test
    fun big() {
        val n = 3000
        val periods = (0 until n).map { "P$it" }
        OlapServer(root.toString()).use { server ->
            server.updateMetadata(MetadataCommandInfo().also {
                it.name = "c"; it.action = CommandTypes.create; it.metadataType = MetadataTypes.Cube
                it.dimensions = listOf(dimension("Account", listOf("Sales", "Cost", "Profit", "Total")), dimension("Period", periods))
                it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = "Amount" })
            }, session)
            val rows = ArrayList<Array<Any?>>()
            for (i in 0 until n) { rows.add(arrayOf(i * 3, "Sales", "P$i")); rows.add(arrayOf(i, "Cost", "P$i")) }
            server.write(SaveCommandInfo().also { it.dimensions = listOf("Account", "Period"); it.measures = listOf("Amount") }, rows.iterator(), session)
            val t0 = System.nanoTime()
            server.computing(ComputingCommandInfo("Account", "Amount", emptyList(), listOf(
                DragonLambdaExpression("Profit", "Sales - Cost"),
                AggExpression("", "Total", mapOf("Sales" to AggOperators.PLUS, "Cost" to AggOperators.SUBTRACT)))), session)
            println("compute ms " + (System.nanoTime() - t0) / 1000000)
            for (acc in listOf("Profit", "Total")) {
                val text = server.query(SelectCommandInfo(listOf(DimensionFilterItem("Account", listOf(acc)), DimensionFilterItem("Period", emptyList())), listOf("Amount")), session)
                val lines = text.split(System.lineSeparator()).filter { it.isNotBlank() }
                val header = JsonHelper.mapper.readTree(lines[0])
                val ps = header["dimensions"][1]["members"].map { it.asText() }
                val got = lines.drop(2).associate { val r = JsonHelper.mapper.readTree(it); ps[r[2].asInt()] to r[0].decimalValue() }
                assertEquals(n - 1, got.size, acc)  // P0 gives 0 which is not added
                for (i in 1 until n) assertEquals(0, BigDecimal(i * 2).compareTo(got["P$i"]), "$acc P$i ${got["P$i"]}")
            }
            // second run: unchanged
            server.computing(ComputingCommandInfo("Account", "Amount", emptyList(), listOf(DragonLambdaExpression("Profit", "Sales - Cost + 1"))), session)
            val text = server.query(SelectCommandInfo(listOf(DimensionFilterItem("Account", listOf("Profit")), DimensionFilterItem("Period", emptyList())), listOf("Amount")), session)
            assertEquals(n + 2, text.split(System.lineSeparator()).filter { it.isNotBlank() }.size)
        }
    }
}
