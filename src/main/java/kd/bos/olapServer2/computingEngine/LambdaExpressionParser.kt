package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection

class LambdaExpressionParserContext(
    val cube: Cube,
    val mainDimension: Dimension?,
    val linkedCubes: ILinkedCubeWorkspaceCollection
)

/**
 * Turns a lambda into a computing unit; override texts are parsed once per parser.
 */
abstract class LambdaExpressionParser<T : LambdaExpression, U : ExpressionComputingUnit>(protected val ctx: LambdaExpressionParserContext) {
    private val overrideDataParser = OverrideDataParser(ctx)

    abstract fun parse(item: T): U

    fun getOrCreateOverrideData(text: String): OverrideData = overrideDataParser.getOrCreateOverrideData(text)

    fun getOrCreateOtherCubeOverrideData(cube: Cube, override: String, joinMode: JoinMode): OverrideOtherCubeData =
        overrideDataParser.getOrCreateOtherCubeOverrideData(cube.name, override, joinMode)

    /**
     * The target must fix a member of some dimension, and neither it nor a factor may be an empty scope.
     */
    fun checkScopeAndExpress(target: OverrideData, factors: FactorCollection, item: LambdaExpression) {
        require(target.overrideCount > 0 && !target.isEmptyScope) { "no target: ${item.expressLeft} = ${item.expression}" }
        for (factor in factors) {
            require(!factor.data.isEmptyScope) { "empty factor ${factor.data}: ${item.expressLeft} = ${item.expression}" }
        }
    }
}
