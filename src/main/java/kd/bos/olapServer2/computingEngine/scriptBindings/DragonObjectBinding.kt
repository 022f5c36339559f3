package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.Res

/**
 * Lets a Dragon formula read the scope: a bare name is a member of the main dimension (_members), a
 * [reference] is factor text.
 */
class DragonObjectBinding(private val _members: MemberCollection?, computingContext: IComputingScope) : IExecuteContext {
    val scope: IComputingScope = computingContext

    override fun getVariantValue(name: String): Any? {
        val members = _members ?: throw Res.getNullPointerException(Res.ComputingScopeException_1, name)
        return scope.getValue(members[name])
    }

    override fun getRefValue(name: String): Any? = scope.getValue(name)
}
