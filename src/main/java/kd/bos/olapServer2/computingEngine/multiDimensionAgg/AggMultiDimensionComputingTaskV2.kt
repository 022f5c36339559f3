/*
 * Aggregates source cells into the shared aggregation result list. Each source cell from
 * createSource is expanded by the mapper's row iterator, and for every target row the cell value
 * is either kept or negated, depending on the combined operator. Non-default values whose source
 * key passes validFilter are written. The number of visited rows is added to the context's factor
 * count, and the writer is flushed once at the end.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.tools.Res

class AggMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, filter: DimensionFilterCollection, unit: MultiDimensionAggComputingUnit, mainMeasure: Measure) : AggMultiDimensionComputingTask(cubeWorkspace, filter, unit, mainMeasure) {

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val writer = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
            val (sourceReader, sourceFactory) = createSource()
            sourceReader.use {
                val builder = mapper.createMapRowIteratorBuilder()
                val canContinue = CancellableToken.continueToken

                //表示目标行键值索引位于主立方的行键
                val targetKeyIndexAtMainCube = -2L
                // Counts every target row visited, including rows whose value is then skipped as
                // default or filtered out.
                var count = 0L
                // Stops pulling source cells as soon as the continue token reports cancellation;
                // rows written so far are still flushed below.
                while (sourceFactory.next() && canContinue.canContinue()) {
                    val item = sourceFactory.current
                    val targetItr = builder.createIterator(item.key)

                    while (targetItr.next()) {
                        count++

                        val newValue: Any? = when (targetItr.operator) {
                            AggOperators.PLUS -> DragonEngine.plus(item.value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(item.value)
                            else -> throw NotSupportedException("not support " + targetItr.operator)
                        }

                        if (!DragonEngine.isDefaultValue(newValue)) {
                            if (validFilter.match(item.key)) {
                                // The key array is cloned so the stored row does not share the
                                // array held by the source item.
                                val row = AggResult(newValue, SimpleRowKey(cube, item.key.array.clone()), targetKeyIndexAtMainCube)
                                writer.add(row)
                            }
                        }
                    }
                }

                ctx.factorCount.addAndGet(count)
                writer.flush()
            }
        } catch (ex: Exception) {
            // Any failure, including an unsupported operator, is rethrown as a resource-based
            // runtime exception carrying the unit and the original message.
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
        }
    }
}
