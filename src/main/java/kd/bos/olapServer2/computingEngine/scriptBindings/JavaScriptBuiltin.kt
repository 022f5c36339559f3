/*
 * Supplies JS lambdas with builtin functions. Each builtin is a JsFunction that checks its
 * argument count and forwards to ScriptBuiltin. createJsContext puts them, plus value and its
 * alias v, into a fresh engine scope placed above the caller's bindings.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import javax.script.ScriptContext
import javax.script.SimpleScriptContext

import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.tools.Res
import org.openjdk.nashorn.api.scripting.AbstractJSObject
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror

object JavaScriptBuiltin {
    /**
     * A JS function backed by Kotlin; undefined arguments arrive as null.
     */
    private class JsFunction(private val signature: String, private val argCounts: IntRange, private val body: (Array<Any?>) -> Any?) : AbstractJSObject() {
        override fun isFunction(): Boolean = true

        override fun call(thiz: Any?, vararg args: Any?): Any? {
            // A wrong argument count fails with the signature in the message; for example, round
            // called with one argument fails this way.
            if (args.size !in argCounts) throw Res.getNullPointerException(Res.ScriptBuiltinException_1, signature)
            return body(Array(args.size) { if (ScriptObjectMirror.isUndefined(args[it])) null else args[it] })
        }
    }

    /**
     * index is the 1-based argument position reported in the error. Any Number is truncated to
     * Int, so 2.7 becomes 2.
     */
    private fun digits(name: String, index: Int, v: Any?): Int =
        (v as? Number)?.toInt() ?: throw Res.getRuntimeException(Res.ScriptBuiltException_3, name, index, "int")

    /**
     * This map is shared by all contexts and copied into each new global.
     */
    private val functions = mapOf(
        "abs" to JsFunction("abs(value: object): object", 1..1) { ScriptBuiltin.abs(it[0]) },
        "decimal" to JsFunction("decimal(value: object): object", 1..1) { ScriptBuiltin.decimal(it[0]) },
        "isEmpty" to JsFunction("isEmpty(value : object) : bool", 1..1) { ScriptBuiltin.isEmpty(it[0]) },
        "round" to JsFunction("round(value : object, digits : int) : object", 2..2) { ScriptBuiltin.round(it[0], digits("round", 2, it[1])) },
        "div" to JsFunction("div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object", 3..4) {
            // digits are used only when a fourth argument is given. With three arguments the
            // division is unscaled.
            if (it.size == 4) ScriptBuiltin.div(it[0], it[1], it[2], digits("div", 4, it[3])) else ScriptBuiltin.div(it[0], it[1], it[2])
        }
    )

    /**
     * Each context has its own JS global (so threads do not share one) holding the builtins; names
     * it does not hold are looked up in the bindings.
     */
    fun createJsContext(bindings: JavaScriptObjectBindings): ScriptContext {
        val global = ComputingCommandExecutor.jsScriptEngine.createBindings()
        global.putAll(functions)
        // value is created per context because it reads the scope of this context's bindings. Its
        // single argument must be a string.
        val value = JsFunction("value(v : object) : object", 1..1) {
            bindings.scope.getValue(it[0] as? String ?: throw Res.getRuntimeException(Res.ScriptBuiltException_3, "value", 1, "string"))
        }
        global["value"] = value
        global["v"] = value
        val context = SimpleScriptContext()
        context.setBindings(global, ScriptContext.ENGINE_SCOPE)
        // Names missing from the engine scope fall through to these bindings.
        context.setBindings(bindings, ScriptContext.GLOBAL_SCOPE)
        return context
    }
}
