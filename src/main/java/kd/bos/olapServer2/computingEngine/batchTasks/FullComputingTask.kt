/*
 * Enumerates every cell of one unit's target scope and writes each valid one to the shared target
 * list with no factor value, so the unit is computed even where no factor data exists. Cells
 * failing the cube's valid-data rules, or the shield-rule filter when dynamic calc is on, are
 * skipped.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.TargetKeyIterator
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor

/**
 * Puts every cell of a Full unit's target scope (within the command filter) on the target list, so cells without
 * factor data are computed too. One thread does it.
 */
internal class FullComputingTask(
    private val computingWorkspace: ComputingWorkspace,
    private val unit: IComputingUnit,
    private val unitIndex: Int
) : ComputingTask() {
    private val _started = AtomicBoolean(false)

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // executeJob runs on the caller and each worker; only the first caller wins the flag, the
        // rest return at once.
        if (!_started.compareAndSet(false, true)) return
        val cube = computingWorkspace.cube
        val dims = cube.dimensions
        val filter = computingWorkspace.computingLevel.filter
        val target = unit.target
        // A fixed target dimension gives its one member; others give the filter's members or all
        // members. Example: dimension 0 fixed, 2 filtered members on dimension 1, 10 unfiltered on
        // dimension 2 gives 1*2*10 = 20 keys.
        val candidates = Array(dims.count) { i ->
            if (target[i] >= 0) intArrayOf(target[i])
            else (filter.getByDimensionPosition(i)?.members ?: dims[i].members).map { it.position }.toIntArray()
        }
        val storedFilter = if (!dynamicCalcEnabled) null
        else AggShieldRuleFilterBuilder(cube).also { it.scanForLambda(listOf(unit), filter) }.storedFilter
        val validFilter = cube.validDataRules.validFilter and storedFilter
        val keys = TargetKeyIterator(cube, candidates)
        val writer = computingWorkspace.sharedResourceContainer.targetList.createWriter()
        val continueToken = CancellableToken.continueToken
        // Checked per key so a cancelled command stops early; the writer is still flushed.
        while (keys.next() && continueToken.canContinue()) {
            val key = keys.current
            if (validFilter.match(key)) {
                writer.add(CalcUnitFactor(key, unitIndex, -2L, -1, null))
            }
        }
        writer.flush()
    }
}
