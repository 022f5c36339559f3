// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * A node of a parsed formula. encode() gives the node's formula text; a string literal keeps its
 * quotes.
 */
interface IExpr {
    fun execute(ctx: IExecuteContext): Any?
    fun encode(): String
}

/**
 * An operator or function call; its operands may be replaced in place.
 */
interface IOpExpr : IExpr {
    val subExprs: Array<IExpr>
}

interface IFunctionExpr : IOpExpr {
    val name: String
    val charIndexAtFormula: Int
}

/**
 * A bare name.
 */
interface IVariantExpr : IExpr {
    val name: String
    val charIndexAtFormula: Int
}

/**
 * A reference written [name].
 */
interface IRefExpr : IExpr {
    val name: String
    val charIndexAtFormula: Int
}
