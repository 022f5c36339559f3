/*
 * Computes target values for queued rows of factor data. Each job keeps taking sub-lists of
 * targets from the workspace's shared container and points one reusable scope at each entry's
 * computing unit, target key and factors. It then runs the unit and stores the value back into the
 * list. onStarting flushes the shared target list when the task starts, and exceptions thrown by a
 * unit are wrapped in runtime exceptions that name the unit.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer2.tools.Res

internal class StandardComputingTask(private val computingWorkspace: ComputingWorkspace) : ComputingTask() {
    override fun onStarting() {
        super.onStarting()
        computingWorkspace.sharedResourceContainer.targetList.flush()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // The outer loop ends when the container has no sub-list left to give.
        var targetList: MutableLinkedListFactorRow? = computingWorkspace.sharedResourceContainer.pollSubTargetList()
        val continueToken: IContinueToken = CancellableToken.continueToken
        // One scope per job, reused for every entry through switch.
        val scope: ComputingScope = ComputingScope(
            ctx.cube, ctx.mainDimension,
            computingWorkspace.sharedResourceContainer.joinCubes
        )
        while (targetList != null) {
            val source = targetList.iterator()
            val units: UnitDependencyMapperContainer = computingWorkspace.dependencyContainer
            // Checked for each entry: once the token stops, the rest of this sub-list is skipped,
            // but its factor count is still added and later sub-lists are still polled.
            while (source.next() && continueToken.canContinue()) {
                val targetKey = source.targetKey
                val unit = units[source.calcUnitId]
                scope.switch(unit, targetKey, source.factorArray)
                val mainMeasureValue: Any? = execute(unit, scope)
                // Written at the entry's own index, so each value goes back to the row it came
                // from.
                targetList.updateTargetValue(source.index, mainMeasureValue)
            }
            // Sub-list totals are added to the shared atomic counter in ctx.
            ctx.factorCount.addAndGet(targetList.getFactorCount())
            targetList = computingWorkspace.sharedResourceContainer.pollSubTargetList()
        }
    }

    private fun execute(unit: IComputingUnit, scope: IComputingScope): Any? {
        var value: Any? = null
        // Set by either catch branch so that finally leaves value alone while the exception
        // propagates.
        var ex = false
        try {
            value = unit.execute(scope)
        } catch (e: ArithmeticException) {
            ex = true
            val message = e.message
            // An arithmetic error with no message gets its own message key.
            if (message == null) {
                throw Res.getRuntimeException(
                    Res.ComputingTaskException_3,
                    e,
                    unit
                )
            }
            // These two texts are matched to report division by zero under a separate key; any
            // other arithmetic message goes to the generic key along with its text.
            if (message == "BigInteger divide by zero" || message == "Division by zero") {
                throw Res.getRuntimeException(Res.ComputingTaskException_2, e, unit)
            } else {
                throw Res.getRuntimeException(
                    Res.ComputingTaskException_1,
                    e,
                    unit,
                    e.message
                )
            }
        } catch (e: Exception) {
            // Any other exception is wrapped with its message under the generic key.
            ex = true
            throw Res.getRuntimeException(Res.ComputingTaskException_1, e, unit, e.message)
        } finally {
            if (!ex) {
                // The undefined marker returned by a unit is stored as null.
                if (value === undefined) value = null
            }
        }
        return value
    }
}
