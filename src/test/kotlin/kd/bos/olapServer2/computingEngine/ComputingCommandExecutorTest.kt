/*
 * Tests computing commands on a small cube c with dimensions Account and Period and one measure,
 * Amount, created through OlapServer. Each test writes rows and then runs a ComputingCommandInfo
 * over Account, where each expression item targets one Account member. The stored cells of that
 * member are then read back through a select query. The tests cover Dragon formulas, JS lambdas,
 * aggregation over members, references to other cubes of the same database, and explicit factor
 * lists that limit which cells are computed.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.ExpressionItem
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.JsonHelper

class ComputingCommandExecutorTest {
    @TempDir
    lateinit var root: Path

    /**
     * Every call in this class runs under the session named after cube c.
     */
    private val session = OlapSession("c")

    /**
     * Members are added in the given order, so their positions follow the argument order.
     */
    private fun dimension(name: String, vararg members: String) = MetadataCommandInfo.DimensionInfo().also { d ->
        d.name = name
        d.members = members.map { m -> MetadataCommandInfo.MemberInfo().also { it.name = m } }
    }

    /**
     * A cube c of database d with Account (members given) and Period (Jan, Feb), holding rows of [Amount, Account, Period].
     */
    private fun createServer(accounts: Array<String>, rows: List<Array<Any?>>): OlapServer {
        val server = OlapServer(root.toString())
        server.updateMetadata(MetadataCommandInfo().also {
            it.name = "c"
            it.action = CommandTypes.create
            it.metadataType = MetadataTypes.Cube
            // The database property d groups cube c with the linked cubes that later tests create
            // under the same database.
            it.properties = mapOf("database" to "d")
            it.dimensions = listOf(dimension("Account", *accounts), dimension("Period", "Jan", "Feb"))
            it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = "Amount" })
        }, session)
        server.write(SaveCommandInfo().also {
            it.dimensions = listOf("Account", "Period")
            it.measures = listOf("Amount")
        }, rows.iterator(), session)
        return server
    }

    private fun compute(server: OlapServer, vararg items: ExpressionItem) {
        // Account is the dimension whose members the items write, and Amount is the measure they
        // write. An empty list is passed as the third argument.
        server.computing(ComputingCommandInfo("Account", "Amount", emptyList(), items.toList()), session)
    }

    /**
     * The stored cells of one account as period name to value.
     */
    private fun cells(server: OlapServer, account: String): Map<String, BigDecimal> {
        // Account is filtered to one member. The empty Period list returns every period that has a
        // cell, as the Jan and Feb results below show.
        val text = server.query(SelectCommandInfo(listOf(DimensionFilterItem("Account", listOf(account)), DimensionFilterItem("Period", emptyList())), listOf("Amount")), session)
        val lines = text.split(System.lineSeparator()).filter { it.isNotBlank() }
        val header = JsonHelper.mapper.readTree(lines[0])
        // Period member names come from the second header dimension, so a row's position can be
        // mapped to a name.
        val periods = header["dimensions"][1]["members"].map { it.asText() }
        // The first two lines are the header and the dataValues marker. Each later row is [Amount,
        // Account position, Period position], so row[2] indexes periods.
        return lines.drop(2).associate { line ->
            val row = JsonHelper.mapper.readTree(line)
            periods[row[2].asInt()] to row[0].decimalValue()
        }
    }

    private fun assertCells(expected: Map<String, Int>, actual: Map<String, BigDecimal>) {
        assertEquals(expected.keys, actual.keys)
        // compareTo ignores BigDecimal scale, so 6 and 6.00 match. The key sets were already
        // checked to be equal.
        for ((period, value) in expected) assertEquals(0, BigDecimal(value).compareTo(actual[period]), "$period: ${actual[period]}")
    }

    @Test
    fun dragonFormulaIsWrittenIntoTheTargetCells() {
        val rows = listOf<Array<Any?>>(
            arrayOf(10, "Sales", "Jan"), arrayOf(4, "Cost", "Jan"), arrayOf(20, "Sales", "Feb"), arrayOf(5, "Cost", "Feb"),
            arrayOf(100, "Profit", "Jan"))
        createServer(arrayOf("Sales", "Cost", "Profit"), rows).use { server ->
            compute(server, DragonLambdaExpression("Profit", "round(Sales, 0) + -[Account.Cost]"))
            assertCells(mapOf("Jan" to 6, "Feb" to 15), cells(server, "Profit"))
            // The source member Sales must keep its values.
            assertCells(mapOf("Jan" to 10, "Feb" to 20), cells(server, "Sales"))
        }
    }

    @Test
    fun jsLambdaIsWrittenIntoTheTargetCells() {
        val rows = listOf<Array<Any?>>(arrayOf(10, "Sales", "Jan"), arrayOf(4, "Cost", "Jan"), arrayOf(20, "Sales", "Feb"), arrayOf(5, "Cost", "Feb"))
        createServer(arrayOf("Sales", "Cost", "Profit"), rows).use { server ->
            compute(server, JsLambdaExpression("Profit", "Sales - v('Account.Cost') * 2"))
            assertCells(mapOf("Jan" to 2, "Feb" to 10), cells(server, "Profit"))
        }
    }

    @Test
    fun aggregationIsWrittenIntoTheParentMember() {
        val rows = listOf<Array<Any?>>(arrayOf(3, "A1", "Jan"), arrayOf(4, "A2", "Jan"), arrayOf(5, "A1", "Feb"), arrayOf(1, "A3", "Feb"))
        createServer(arrayOf("A1", "A2", "A3", "Total"), rows).use { server ->
            compute(server, AggExpression("", "Total", mapOf("A1" to AggOperators.PLUS, "A2" to AggOperators.PLUS, "A3" to AggOperators.SUBTRACT)))
            assertCells(mapOf("Jan" to 7, "Feb" to 4), cells(server, "Total"))
        }
    }

    @Test
    fun twoLambdasReadOneLinkedCubeWithOtherOverrides() {
        createServer(arrayOf("Sales", "Local", "AtJan"), listOf(arrayOf(10, "Sales", "Jan"), arrayOf(20, "Sales", "Feb"))).use { server ->
            val rates = OlapSession("rates")
            // The rates cube shares database d and has only Period, with the measure Rate.
            server.updateMetadata(MetadataCommandInfo().also {
                it.name = "rates"
                it.properties = mapOf("database" to "d")
                it.dimensions = listOf(dimension("Period", "Jan", "Feb"))
                it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = "Rate" })
            }, rates)
            server.write(SaveCommandInfo().also {
                it.dimensions = listOf("Period")
                it.measures = listOf("Rate")
            }, listOf<Array<Any?>>(arrayOf(2, "Jan"), arrayOf(3, "Feb")).iterator(), rates)
            // With no member, cube("rates") uses the same period's rate: Jan 10*2 = 20, Feb 20*3 =
            // 60. With Period.Jan fixed, both periods use rate 2: Jan 20, Feb 40.
            compute(server, DragonLambdaExpression("Local", "Sales * cube(\"rates\")"),
                DragonLambdaExpression("AtJan", "Sales * cube(\"rates\",\"Period.Jan\")"))
            assertCells(mapOf("Jan" to 20, "Feb" to 60), cells(server, "Local"))
            assertCells(mapOf("Jan" to 20, "Feb" to 40), cells(server, "AtJan"))
        }
    }

    @Test
    fun explicitFactorsKeepTheDefaultModeAfterAFullFormula() {
        createServer(arrayOf("Sales", "A", "B"), listOf(arrayOf(10, "Sales", "Jan"))).use { server ->
            compute(server, DragonLambdaExpression("A", "Sales + 1"), DragonLambdaExpression("B", "Sales + 1", listOf("Sales")))
            assertCells(mapOf("Jan" to 11, "Feb" to 1), cells(server, "A"))
            assertCells(mapOf("Jan" to 11), cells(server, "B"))
        }
    }

    @Test
    fun linkedCubeMemberOfTheMainDimension() {
        createServer(arrayOf("Sales", "Cost", "X"), listOf(arrayOf(10, "Sales", "Jan"))).use { server ->
            val other = OlapSession("o")
            server.updateMetadata(MetadataCommandInfo().also {
                it.name = "o"
                it.properties = mapOf("database" to "d")
                // Cube o has Account without X. The formula names Cost with no dimension, and it
                // resolves to o's Account member.
                it.dimensions = listOf(dimension("Account", "Sales", "Cost"), dimension("Period", "Jan", "Feb"))
                it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = "Amount" })
            }, other)
            server.write(SaveCommandInfo().also {
                it.dimensions = listOf("Account", "Period")
                it.measures = listOf("Amount")
            }, listOf<Array<Any?>>(arrayOf(2, "Sales", "Jan"), arrayOf(3, "Cost", "Jan")).iterator(), other)
            compute(server, DragonLambdaExpression("X", "cube(\"o\",\"Cost\")"))
            // Only Jan has a Cost row in o, so X gets 3 for Jan and no Feb cell.
            assertCells(mapOf("Jan" to 3), cells(server, "X"))
        }
    }
}
