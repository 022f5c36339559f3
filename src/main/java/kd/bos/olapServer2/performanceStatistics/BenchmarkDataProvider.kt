/*
 * Builds a scratch database with one benchmark cube and precomputes the select and computing
 * commands run against it. The constructor opens an OlapWorkspace on benchmarkPath/database,
 * creates the cube with thirteen dimensions and a single measure, then prepares three selects and
 * one aggregation plus one formula computing per processor. Each computing writes to its own
 * target account, so parallel threads never share an output member. close() shuts the workspace
 * once.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * A scratch database under benchmarkPath with the benchmark cube (dimensions in the order the
 * tasks' key mappers expect: InternalCompany is mapped from Entity at 1, Process from position 0),
 * and the selects and computings the benchmark runs on it (one computing per thread).
 */
class BenchmarkDataProvider(val benchmarkPath: String, onlyUnitTest: Boolean) : Closeable {
    /**
     * One computing and one pair of target accounts exist per processor.
     */
    private val threadCount = availableProcessors

    val olapWorkspace: OlapWorkspace

    val cubeWorkspace: CubeWorkspace

    val cube: Cube
        get() = cubeWorkspace.metadata

    val selectCommandInfos: List<SelectCommandInfo>

    val computingCommandInfos: List<ComputingCommandInfo>

    val computingFelCommandInfos: List<ComputingCommandInfo>

    private var closed = false

    init {
        val databasePath = Paths.get(benchmarkPath, "database").toString()
        olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath)
        // With 8 processors this gives 5000 input accounts, A0 to A4999, followed by AggTarget0 to
        // AggTarget7 and FelTarget0 to FelTarget7, 5016 in total. Writers only fill the first
        // 5000.
        val accounts = List(ACCOUNT_COUNT) { "A$it" } + List(threadCount) { "AggTarget$it" } + List(threadCount) { "FelTarget$it" }
        val command = MetadataCommandInfo().also {
            it.name = CUBE_NAME
            it.action = CommandTypes.create
            it.metadataType = MetadataTypes.Cube
            // InternalCompany is position 0 and Entity position 1. The write task's mappers depend
            // on this order.
            it.dimensions = listOf(
                dimension("InternalCompany", List(ENTITY_COUNT) { "IC$it" }),
                dimension("Entity", List(ENTITY_COUNT) { "E$it" }),
                dimension("Scenario", listOf("Actual", "Budget")),
                dimension("Account", accounts),
                dimension("Period", List(12) { "P${it + 1}" }),
                dimension("AuditTrail", listOf("EntityInput")),
                dimension("ChangeType", listOf("CF")),
                dimension("Year", listOf("FY")),
                dimension("Currency", listOf("CNY")),
                dimension("MultiGAAP", listOf("PRCGAAP")),
                dimension("Process", List(PROCESS_COUNT) { "Process$it" }),
                dimension("DataSort", listOf("Actual")),
                dimension("Version", listOf("V1")))
            it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = MEASURE_NAME })
        }
        // The cube is created through the normal metadata command, with an id from the workspace,
        // before it is fetched by name.
        CubeCreateMetadataCommand(command, olapWorkspace, olapWorkspace.assignNextId()).execute()
        cubeWorkspace = olapWorkspace.getCubeWorkspace(CUBE_NAME)

        // Unit-test runs pass 1000 as top to each select, and other runs pass 0.
        val top = if (onlyUnitTest) 1000L else 0L
        // Each select filters on one to three dimensions by member lists and names one more
        // dimension with no member list.
        selectCommandInfos = listOf(
            SelectCommandInfo(listOf(DimensionFilterItem("Account", List(10) { "A$it" }), DimensionFilterItem("Entity")), listOf(MEASURE_NAME), top),
            SelectCommandInfo(listOf(DimensionFilterItem("Entity", List(10) { "E$it" }), DimensionFilterItem("Account")), listOf(MEASURE_NAME), top),
            SelectCommandInfo(listOf(DimensionFilterItem("Scenario", listOf("Actual")), DimensionFilterItem("Account", List(100) { "A$it" }),
                DimensionFilterItem("Entity", List(100) { "E$it" }), DimensionFilterItem("InternalCompany")), listOf(MEASURE_NAME), top))
        // Thread i sums ten consecutive accounts into AggTarget i. For i = 3 these are A30 to A39.
        // The modulo wraps the index past A4999.
        computingCommandInfos = List(threadCount) { i ->
            val factors = List(10) { "A${(i * 10 + it) % ACCOUNT_COUNT}" }.associateWith { AggOperators.PLUS }
            ComputingCommandInfo("Account", MEASURE_NAME, emptyList(), listOf(AggExpression("", "AggTarget$i", factors)))
        }
        // Thread i computes FelTarget i from two adjacent accounts. For i = 3, a = 6 gives [A6] *
        // 2 - [A7]. Because a is even and at most 4998, A(a+1) always exists.
        computingFelCommandInfos = List(threadCount) { i ->
            val a = i * 2 % ACCOUNT_COUNT
            ComputingCommandInfo("Account", MEASURE_NAME, emptyList(), listOf(DragonLambdaExpression("FelTarget$i", "[A$a] * 2 - [A${a + 1}]")))
        }
    }

    private fun dimension(name: String, members: List<String>) = MetadataCommandInfo.DimensionInfo().also { d ->
        d.name = name
        d.members = members.map { m -> MetadataCommandInfo.MemberInfo().also { it.name = m } }
    }

    /**
     * Close is synchronized and idempotent, so the workspace is closed only once however many
     * callers close it.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        olapWorkspace.close()
    }

    companion object {
        private const val CUBE_NAME = "Benchmark"
        private const val MEASURE_NAME = "Amount"
        private const val ACCOUNT_COUNT = 5000
        /**
         * internalCompanyMapper wraps modulo this count: entity 999 with i = 2 maps to 1.
         * processMapper maps -1 to 1 by floorMod.
         */
        private const val ENTITY_COUNT = 1000
        private const val PROCESS_COUNT = 2

        /**
         * The three internal companies of an entity.
         */
        val internalCompanyMapper: (Int, Int) -> Int = { entity, i -> Math.floorMod(entity + i, ENTITY_COUNT) }

        /**
         * The process of an internal company (-1, before one is set, maps to a valid member too).
         */
        val processMapper: (Int, Int) -> Int = { internalCompany, _ -> Math.floorMod(internalCompany, PROCESS_COUNT) }
    }
}
