// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext

/**
 * A literal: a number (value is a BigDecimal), a string or null. text is its formula text.
 */
internal class ConstExpr(val value: Any?, private val text: String) : IExpr {
    override fun execute(ctx: IExecuteContext): Any? = value
    override fun encode(): String = text
}

/**
 * + - * / with two operands, or - with one (negation).
 */
internal class OpExpr(val op: Char, override val subExprs: Array<IExpr>) : IOpExpr {
    override fun execute(ctx: IExecuteContext): Any? {
        val left = subExprs[0].execute(ctx)
        if (subExprs.size == 1) return DragonEngine.negate(left)
        val right = subExprs[1].execute(ctx)
        return when (op) {
            '+' -> DragonEngine.add(left, right)
            '-' -> DragonEngine.subtract(left, right)
            '*' -> DragonEngine.multiply(left, right)
            else -> DragonEngine.divide(left, right)
        }
    }

    override fun encode(): String =
        if (subExprs.size == 1) "-(" + subExprs[0].encode() + ")"
        else "(" + subExprs[0].encode() + " " + op + " " + subExprs[1].encode() + ")"
}

internal class FunctionExpr(private val function: DragonFunction, override val subExprs: Array<IExpr>, override val charIndexAtFormula: Int) : IFunctionExpr {
    override val name: String get() = function.name
    override fun execute(ctx: IExecuteContext): Any? = function.execute(ctx, subExprs)
    override fun encode(): String = name + "(" + subExprs.joinToString(", ") { it.encode() } + ")"
}

internal class VariantExpr(override val name: String, override val charIndexAtFormula: Int) : IVariantExpr {
    override fun execute(ctx: IExecuteContext): Any? = ctx.getVariantValue(name)
    override fun encode(): String = name
}

internal class RefExpr(override val name: String, override val charIndexAtFormula: Int) : IRefExpr {
    override fun execute(ctx: IExecuteContext): Any? = ctx.getRefValue(name)
    override fun encode(): String = "[$name]"
}
