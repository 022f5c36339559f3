package kd.bos.olapServer2.computingEngine

/**
 * A unit computed from a lambda text: target = lambda(factors).
 */
abstract class ExpressionComputingUnit(
    val lambda: String,
    override val target: OverrideData,
    override val factors: IFactorCollection,
    override val computeMode: ComputeMode
) : IComputingUnit {
    abstract override fun execute(scope: IComputingScope): Any?

    override fun toString(): String = "$target = $lambda"
}
