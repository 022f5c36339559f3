package kd.bos.olapServer2.query.models

/**
 * Simplifies a filter tree before it is matched against partitions: structure first (empty and
 * single-child containers, nesting), then same-dimension merges and empty member sets, then the
 * full/empty filters, then factoring.
 */
internal class ModelOptimizer(filter: Filter?) : AbstractModelOptimizer(filter) {
    private val steps: Array<(Filter) -> ReplaceResult> = arrayOf(
        this::removeEmptyContainerStep,
        this::scissorsTreeStep,
        this::mergeSameDimensionStep,
        this::nullAndDimensionStep,
        this::nullOrDimensionStep,
        this::removeFullEmptyFilterStep,
        this::removeFullEmptyFilter2Step,
        this::andOrStep,
        this::orDistributionStep
    )

    override fun getStepCount(): Int = steps.size

    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult = steps[stepIndex]
}
