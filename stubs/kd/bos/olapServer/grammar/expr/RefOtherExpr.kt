// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * A reference into another model, written target[name]. Only the host can resolve it, so it must
 * be replaced before the formula runs.
 */
class RefOtherExpr(val target: String, override val name: String, override val charIndexAtFormula: Int) : IRefExpr {
    override fun execute(ctx: IExecuteContext): Any? {
        throw UnsupportedOperationException("unresolved reference " + encode())
    }

    override fun encode(): String = "$target[$name]"
}
