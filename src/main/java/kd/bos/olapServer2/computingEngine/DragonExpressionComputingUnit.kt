/*
 * Runs a Dragon expression tree, already rewritten by the parser, against the execution context
 * held in the computing scope, and returns the result of that evaluation.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer2.server.OlapSession

/**
 * 编译器计算单元
 */
class DragonExpressionComputingUnit(lambda: String,
                                    target: OverrideData,
                                    override val factors: IFactorCollection,
                                    computeMode: ComputeMode,
                                    private val dragonNode: IExpr) : ExpressionComputingUnit(lambda, target, factors, computeMode) {
    override fun execute(scope: IComputingScope): Any? {
        //设置语言环境 适应国际化
        DragonEngine.currentLocale = OlapSession.currentLocale
        // The scope must already hold an IExecuteContext in this slot, or the cast throws.
        val bindings = scope.getInternalVariable(ComputingScope.DragonComputingContext_Index) as IExecuteContext
        return dragonNode.execute(bindings)
    }
}
