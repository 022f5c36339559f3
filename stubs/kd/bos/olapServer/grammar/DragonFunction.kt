// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.expr.IExpr

/**
 * A function a formula may call by name. checkSubExprsDataType runs when a call is parsed, execute
 * when it is evaluated; the arguments are handed over unevaluated.
 */
abstract class DragonFunction(val name: String) {
    open var returnDataType: Int = 0

    abstract fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any?

    abstract fun checkSubExprsDataType(subExprs: Array<IExpr>)
}
