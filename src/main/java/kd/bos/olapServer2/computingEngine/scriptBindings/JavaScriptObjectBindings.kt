package kd.bos.olapServer2.computingEngine.scriptBindings

import javax.script.SimpleBindings

import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.metadata.MemberCollection

/**
 * Lets a JS lambda read the members of the main dimension (_members) as variables by name.
 */
class JavaScriptObjectBindings(private val _members: MemberCollection?, computingContext: IComputingScope) : SimpleBindings() {
    val scope: IComputingScope = computingContext

    override fun containsKey(key: String): Boolean = super.containsKey(key) || member(key) != null

    override fun get(key: String): Any? {
        val member = member(key) ?: return super.get(key)
        return scope.getValue(member)
    }

    private fun member(key: String) = _members?.tryGet(key)
}
