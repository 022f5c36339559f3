/*
 * Benchmark task that runs one computing command. The command runs against the OLAP and cube
 * workspaces taken from the benchmark context's data provider, and each run counts as a single
 * statistic.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.ComputingCommandInfo

internal class ComputingBenchmarkTask
    (
    name: String,
    private val computingCommandInfo: ComputingCommandInfo,
    ctx:BenchmarkContext
): BenchmarkTask(name, ctx) {


    override fun getStatisticCount(): Long = 1

    // Both workspaces are read once, at construction, and every later execute call reuses them.
    private val _olapWorkspace = ctx.dataProvider.olapWorkspace
    private val _cubeWorkspace = ctx.dataProvider.cubeWorkspace



    override fun execute() {
        // Each run builds a fresh executor, so no executor state carries over between runs.
        ComputingCommandExecutor(computingCommandInfo, _olapWorkspace, _cubeWorkspace).run()
    }


}
