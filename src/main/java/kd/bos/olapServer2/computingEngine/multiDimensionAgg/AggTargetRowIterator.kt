/*
 * Enumerates the target cell keys a source cell contributes to by advancing each dimension's step
 * like an odometer digit, with the steps writing members into the shared cellKey array.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

class AggTargetRowIterator(val steps: Array<AggTargetRowStep>) : MultiDimensionAggMapper.IMapRowIterator {

    private var cellKey = IntArray(0)


    /**
     * Advances from the last step. A step that wraps returns true and carries to the step before
     * it, so false means all combinations are used up.
     */
    override fun next(): Boolean {
        for (i in steps.indices.reversed()) {
            val step = steps[i]
            if (!step.addNext(cellKey)) {
                return true
            }
        }

        return false
    }

    override val operator: AggOperators
        get() {
            // Folds the steps' current operators with xor, so two SUBTRACT steps give PLUS.
            var result = AggOperators.PLUS
            for (step in steps) {
                result = result.xor(step.currentOperator)
            }

            return result
        }

    val onlyOneRow: Boolean
        get() = steps.all { it.onlyOneRow }

    override val isStored: Boolean
        get() = steps.all { it.isStored }

    /**
     * The array is kept, not copied, so steps write into the caller's key. Resetting the last step
     * to -1 makes the first next() yield index 0.
     */
    fun reset(cellKey: IntArray, resetLastStep: Boolean) {
        this.cellKey = cellKey
        if (resetLastStep) {
            this.steps.last().resetLastStep()
        }

    }
}
