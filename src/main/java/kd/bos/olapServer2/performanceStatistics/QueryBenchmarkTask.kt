/*
 * Benchmark task that runs a prepared select against the benchmark data provider's workspaces and
 * discards the resulting rows.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.query.SelectCommandExecutor

/**
 * Runs one select on the benchmark cube; each run counts as one.
 */
class QueryBenchmarkTask(name: String, private val selectCommandInfo: SelectCommandInfo, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {
    /**
     * Both workspaces are taken once, at construction, so every run queries the same ones.
     */
    private val _olapWorkspace = ctx.dataProvider.olapWorkspace
    private val _cubeWorkspace = ctx.dataProvider.cubeWorkspace

    override fun getStatisticCount(): Long = 1

    override fun execute() {
        // The consumer overload is given an empty lambda, so each row is read and its member names
        // are resolved, then the row is dropped.
        SelectCommandExecutor(selectCommandInfo, _olapWorkspace, _cubeWorkspace).buildResult { }
    }
}
