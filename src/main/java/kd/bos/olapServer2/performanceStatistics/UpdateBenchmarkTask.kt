/*
 * Benchmarks writes by upserting up to updateCount generated rows into the benchmark cube. execute
 * builds a sequence of dimension member combinations, walks it with DimGroupDataItr, and writes
 * each row's first measure value through one writer. The loop stops at the count limit, at the end
 * of the iterator or on cancellation. The writer is always forced afterwards. getSequenceBuilder
 * decides, per dimension name, which member values the generated rows take.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

class UpdateBenchmarkTask(name: String, ctx: BenchmarkContext, private val updateCount: Long) : BenchmarkTask(name, ctx) {

    private val provider: BenchmarkDataProvider = ctx.dataProvider
    private val cubeWorkspace: CubeWorkspace = provider.cubeWorkspace
    private val cube: Cube = provider.cube


    override fun getStatisticCount(): Long {
        return updateCount
    }

    override fun execute() {
        val dimArray = cube.dimensions.toList().toTypedArray()
        // Only the first measure is written.
        val measures = arrayOf(cube.measures[0])
        var count = 0
        // Starts every dimension slot at -1 before the builder assigns its values.
        val intArray = IntArray(cube.dimensions.count) { -1 }
        val sequenceBuilder = getSequenceBuilder(intArray)
        val itr = DimGroupDataItr(dimArray, measures, sequenceBuilder, 39)
        cubeWorkspace.createWriter().use { writer ->
            try {
                // The key and value objects are created once before the loop; per row only the
                // main measure value is assigned.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(cube.measures.count, 0)
                val continueToken = CancellableToken.continueToken
                // itr.next() is evaluated first, so once count reaches updateCount the iterator
                // still advances one extra time before the loop stops.
                while (itr.next() && count < updateCount && continueToken.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value)
                    count++
                }
            } finally {
                // The force runs inside a ParallelTaskManager scope and sits in finally, so rows
                // added before a failure or cancellation are still forced.
                ParallelTaskManager.begin().use {
                    writer.force()
                }
            }
        }
    }

    private fun getSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder {
        val sequenceBuilder = IntArraySequenceBuilder(intArray)
        // Every cube dimension must match one of these names. Any other name throws a
        // RuntimeException carrying that name, so the task fails on cubes with a different
        // dimension set.
        cube.dimensions.forEachIndexed { dimensionIndex, dim ->
            when (dim.name) {
                "InternalCompany" -> sequenceBuilder.setMapValue(1, dimensionIndex, 3, BenchmarkDataProvider.internalCompanyMapper)
                "Scenario" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 1)
                "Account" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 4999)
                "Period" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "AuditTrail" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "ChangeType" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Year" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Currency" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "MultiGAAP" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Process" -> sequenceBuilder.setMapValue(0, dimensionIndex, 1, BenchmarkDataProvider.processMapper)
                "DataSort" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Version" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Entity" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 999)
                else -> throw RuntimeException(dim.name)
            }
        }
        return sequenceBuilder.reverse()
    }


}
