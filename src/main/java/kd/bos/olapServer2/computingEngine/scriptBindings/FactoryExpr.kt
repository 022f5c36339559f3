package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.Factor

/**
 * Stands in the formula tree for a reference that the parser registered as a factor; it reads the
 * factor's value from the computing scope.
 */
class FactoryExpr(private val factor: Factor, val charIndexAtFormula: Int) : IExpr {
    override fun execute(ctx: IExecuteContext): Any? {
        return (ctx as DragonObjectBinding).scope.getValue(factor)
    }

    override fun encode(): String = factor.toString()
}
