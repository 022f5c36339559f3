/*
 * Fills the benchmark cube by walking generated key combinations and writing one row per
 * combination until dataCount rows are written, the generator ends or the run is cancelled. Keys
 * come from an IntArraySequenceBuilder: ranges for Scenario, Account, Entity and Period, three
 * mapped internal companies per entity, a process mapped from the internal company, and member 0
 * elsewhere. The writer is always forced in the finally block, even after a failure.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Writes dataCount new rows into the benchmark cube: the keys UpdateBenchmarkTask updates, for
 * the first two periods.
 */
class CubeBenchmarkTask(name: String, ctx: BenchmarkContext, private val dataCount: Long) : BenchmarkTask(name, ctx) {
    private val cubeWorkspace = ctx.dataProvider.cubeWorkspace
    private val cube = ctx.dataProvider.cube

    override fun getStatisticCount(): Long = dataCount

    override fun execute() {
        // Every slot starts at -1 until the sequence sets it. processMapper accepts -1 as input.
        val intArray = IntArray(cube.dimensions.count) { -1 }
        val sequenceBuilder = IntArraySequenceBuilder(intArray)
        // Keys are matched by dimension name, so renaming a dimension in BenchmarkDataProvider
        // drops it to the fixed member 0.
        cube.dimensions.forEachIndexed { dimensionIndex, dim ->
            when (dim.name) {
                "InternalCompany" -> sequenceBuilder.setMapValue(1, dimensionIndex, 3, BenchmarkDataProvider.internalCompanyMapper)
                "Process" -> sequenceBuilder.setMapValue(0, dimensionIndex, 1, BenchmarkDataProvider.processMapper)
                "Scenario" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 1)
                "Account" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 4999)
                "Entity" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 999)
                "Period" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 1)
                else -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
            }
        }
        // The sequence is reversed before use, and cube.measures[0] is the only measure written.
        val itr = DimGroupDataItr(cube.dimensions.toList().toTypedArray(), arrayOf(cube.measures[0]), sequenceBuilder.reverse(), 17)
        var count = 0L
        cubeWorkspace.createWriter().use { writer ->
            try {
                // The key and value objects are built once and reused for every row, and only
                // mainMeasureValue changes per row.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(cube.measures.count, 0)
                val continueToken = CancellableToken.continueToken
                // The loop stops at whichever comes first: dataCount rows, the end of the
                // combinations, or cancellation.
                while (count < dataCount && itr.next() && continueToken.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value)
                    count++
                }
            } finally {
                // force runs inside a ParallelTaskManager scope that the use block closes
                // afterwards.
                ParallelTaskManager.begin().use {
                    writer.force()
                }
            }
        }
    }
}
