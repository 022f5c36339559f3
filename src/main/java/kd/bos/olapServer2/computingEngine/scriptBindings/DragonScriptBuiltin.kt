/*
 * Binds the script built-ins to Dragon expressions. Each nested DragonFunction checks its argument
 * count in checkSubExprsDataType, and its execute evaluates the sub-expressions and hands the
 * values to ScriptBuiltin or, for value and v, to the computing scope. All of these functions are
 * registered on each new engine, and one idle engine is pooled in an atomic slot: dragonEngine
 * takes it and releaseDragonEngine puts it back. registerFunctions(FunctionCollection) exposes the
 * argument-only built-ins as server functions, which borrow the pooled engine to parse their
 * arguments.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.function.FunctionCollection
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.Res

object DragonScriptBuiltin {
    class AbsFun : DragonFunction("abs") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? {
            val arg = subExprs[0].execute(ctx)
            return ScriptBuiltin.abs(arg)
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
            // A wrong count is reported through Res.getNullPointerException with the expected
            // signature; execute does not recheck the count itself.
            if (subExprs.size != 1) throw Res.getNullPointerException(
                Res.ScriptBuiltinException_1,
                "abs(value: object): object"
            )
        }
    }

    class DecimalFun : DragonFunction("decimal") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any {
            val arg = subExprs[0].execute(ctx)
            return ScriptBuiltin.decimal(arg)
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
            if (subExprs.size != 1) throw Res.getNullPointerException(
                Res.ScriptBuiltinException_1,
                "decimal(value: object): object"
            )
        }
    }

    class IsEmptyFun : DragonFunction("isEmpty") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any {
            val arg = subExprs[0].execute(ctx)
            return ScriptBuiltin.isEmpty(arg)
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
            if (subExprs.size != 1) throw Res.getNullPointerException(
                Res.ScriptBuiltinException_1,
                "isEmpty(value : object) : bool"
            )
        }
    }

    class RoundFun : DragonFunction("round") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? {
            val value = subExprs[0].execute(ctx)
            val digits: Int
            run {
                val arg2 = subExprs[1].execute(ctx)
                // Digits must evaluate to a Number and are truncated by toInt, so 2.9 gives 2. Any
                // other value, null included, throws an error naming round, argument 2 and int.
                digits = if (arg2 is Number) arg2.toInt() else throw Res.getRuntimeException(
                    Res.ScriptBuiltException_3, "round", 2, "int"
                )
            }
            return ScriptBuiltin.round(value, digits)
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
            if (subExprs.size != 2) throw Res.getNullPointerException(
                Res.ScriptBuiltinException_1,
                "round(value : object, digits : int) : object"
            )
        }
    }

    /**
     * div(左表达式的值, 右表达式的值, 右表达式的值为零时的值[, 精度])
     */
    class DivFun : DragonFunction("div") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? {
            val left = subExprs[0].execute(ctx)
            val right = subExprs[1].execute(ctx)
            // All three leading arguments are evaluated before the count is checked, so the
            // zero-case value is evaluated even when right is not zero.
            val valueOnRightIsZero = subExprs[2].execute(ctx)
            // The four-argument form converts digits the same way round does and reports argument
            // 4 on failure; with three arguments, the overload without digits is called.
            return if (subExprs.size == 4) {
                val digits: Int
                run {
                    val arg4 = subExprs[3].execute(ctx)
                    digits = if (arg4 is Number) arg4.toInt() else throw Res.getRuntimeException(
                        Res.ScriptBuiltException_3, "div", 4, "int"
                    )
                }
                ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
            } else ScriptBuiltin.div(
                left, right,
                valueOnRightIsZero
            )
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
            if (subExprs.size != 3 && subExprs.size != 4) {
                throw Res.getNullPointerException(
                    Res.ScriptBuiltinException_1,
                    "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object"
                )
            }
        }
    }

    class CubeFun : DragonFunction("cube") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? {
            // Every evaluation of cube throws the not-supported error, and its check accepts any
            // argument count.
            throw Res.getNotSupportedException(Res.ScriptBuiltinException_2)
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        }
    }

    /**
     * Used by both value and v. There must be exactly one argument, and it must be a string
     * expression; it is evaluated to a path, and the scope's value at that path is returned. An
     * empty, longer or non-string argument list throws before the scope is read.
     */
    private fun valueDragon(scope: IComputingScope, subExprs: Array<IExpr>, ctx: IExecuteContext): Any? {
        if (subExprs.isEmpty()) {
            throw Res.getNullPointerException(
                Res.ScriptBuiltinException_1,
                "value(v : object) : object"
            )
        }
        if (subExprs.size > 1) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_2, "value")
        }
        if (!DragonEngine.isStringExpr(subExprs[0])) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_3, "value", 1, "string")
        }
        val path = subExprs[0].execute(ctx) as String
        return scope.getValue(path)
    }

    class ValueFun : DragonFunction("value") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? {
            // The context must be a DragonObjectBinding, because its scope supplies the value; any
            // other context fails the cast.
            val scope = (ctx as DragonObjectBinding).scope
            return valueDragon(scope, subExprs, ctx)
        }

        /**
         * The argument list is checked at execution time by valueDragon instead.
         */
        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        }
    }

    class VFun : DragonFunction("v") {
        override var returnDataType: Int = 0

        public override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? {
            val scope = (ctx as DragonObjectBinding).scope
            return valueDragon(scope, subExprs, ctx)
        }

        public override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        }
    }

    /**
     * Holds at most one idle engine; null means none is pooled.
     */
    private val cachedDragonEngine: AtomicReference<DragonEngine?> = AtomicReference<DragonEngine?>()

    val dragonEngine: DragonEngine
        get() {
            // getAndSet(null) takes the engine out of the slot, so two callers never receive the
            // same pooled engine; when the slot is empty, a new engine is built with every
            // built-in registered.
            val cache = cachedDragonEngine.getAndSet(null)
            // The locale is set for a new engine and for a cached one alike.
            DragonEngine.currentLocale = OlapSession.currentLocale
            if (cache == null) {
                val engine = DragonEngine()
                registerFunctions(engine)
                return engine
            }
            return cache
        }

    fun releaseDragonEngine(engine: DragonEngine) {
        // Setting the slot replaces any engine already pooled, so only the last engine returned
        // stays.
        cachedDragonEngine.set(engine)
    }

    private fun registerFunctions(provider: DragonEngine) {
        provider.register(ValueFun())
        provider.register(VFun())
        provider.register(DecimalFun())
        provider.register(AbsFun())
        provider.register(IsEmptyFun())
        provider.register(RoundFun())
        provider.register(DivFun())
        provider.register(CubeFun())
    }

    /**
     * The built-ins that compute from their arguments alone, as server functions with the parameters
     * of their signatures; each parameter given before the first one left out is read as a Dragon expression, in that order.
     */
    fun registerFunctions(functions: FunctionCollection) {
        // value and v are not listed, since they cast the context to DragonObjectBinding and
        // argumentsOnly is not one; cube is not listed either.
        val signatures = listOf(AbsFun() to listOf("value"), DecimalFun() to listOf("value"), IsEmptyFun() to listOf("value"),
            RoundFun() to listOf("value", "digits"), DivFun() to listOf("left", "right", "valueOnRightIsZero", "digits"))
        for ((fn, parameters) in signatures) {
            functions.add(FunctionDefine(fn.name, parameters) { values, _, _ ->
                val engine = dragonEngine
                val subExprs = try {
                    // takeWhile stops at the first parameter missing from values. For div given
                    // left, right and valueOnRightIsZero but no digits, three expressions are
                    // parsed and the three-argument form runs; a call missing right parses only
                    // left and fails the count check.
                    parameters.takeWhile { it in values }.map { engine.parse(values[it]) }.toTypedArray()
                } finally {
                    releaseDragonEngine(engine)
                }
                fn.checkSubExprsDataType(subExprs)
                // The result is stored as text under result; a null result becomes the string null
                // through Any?.toString.
                mapOf("result" to fn.execute(argumentsOnly, subExprs).toString())
            })
        }
    }

    /**
     * A server function's call has no cells or members to read.
     */
    private val argumentsOnly = object : IExecuteContext {
        // Any lookup through this context throws NoSuchElementException carrying the requested
        // name.
        override fun getVariantValue(name: String): Any? = throw NoSuchElementException(name)
        override fun getRefValue(name: String): Any? = throw NoSuchElementException(name)
    }
}
