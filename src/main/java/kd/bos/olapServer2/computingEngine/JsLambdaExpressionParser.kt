/*
 * Builds a computing unit from a JavaScript lambda. The target and factor texts become override
 * data, and the script is compiled once with the shared engine. Each run evaluates the script
 * against the script context stored in the computing scope. Factors come from expressRight when it
 * is given, otherwise from scanning the expression.
 */
package kd.bos.olapServer2.computingEngine

import javax.script.Compilable
import javax.script.CompiledScript
import javax.script.ScriptContext

import kd.bos.olapServer2.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

/**
 * A JavaScript lambda. Without expressRight, its factors are the v("...")/value("...") texts it calls and the
 * names of main-dimension members it reads.
 */
class JsLambdaExpressionParser(ctx: LambdaExpressionParserContext) :
    LambdaExpressionParser<JsLambdaExpression, ExpressionComputingUnit>(ctx) {
    override fun parse(item: JsLambdaExpression): ExpressionComputingUnit {
        val expression = item.expression
        if (expression.isBlank()) {
            throw Res.getRuntimeException(Res.ExpressionParserException_5)
        }
        val target = getOrCreateOverrideData(item.expressLeft)
        val factors = FactorCollection()
        // Explicit factor texts take precedence; when any are given, the expression text is not
        // scanned.
        if (item.expressRight.isNotEmpty()) {
            item.expressRight.forEach { factors.registerAlias(it, getOrCreateOverrideData(it)) }
        } else {
            valueCall.findAll(expression).forEach {
                // Group 2 holds a double-quoted argument and group 3 a single-quoted one, and only
                // one of them takes part in a match; v('a.b') gives group 3 = a.b as the alias.
                val text = it.groupValues[2].ifEmpty { it.groupValues[3] }
                factors.registerAlias(text, getOrCreateOverrideData(text))
            }
            val mainDimension = ctx.mainDimension
            if (mainDimension != null) {
                // Value calls are stripped first, so their quoted texts are not read as member
                // names; any other identifier equal to a main-dimension member name becomes a
                // single-member factor.
                identifier.findAll(valueCall.replace(expression, "")).forEach {
                    val member: Member? = mainDimension.members.tryGet(it.value)
                    if (member != null) {
                        factors.register(OverrideSingleData(ctx.cube.dimensions, mainDimension.position, member.position))
                    }
                }
            }
        }
        // Runs before compiling, so a scope error is reported ahead of a script syntax error.
        checkScopeAndExpress(target, factors, item)
        val script = try {
            (ComputingCommandExecutor.jsScriptEngine as Compilable).compile(expression)
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.ExpressionParserException_3, expression)
        }
        return JsExpressionComputingUnit(expression, target, factors, script)
    }

    private class JsExpressionComputingUnit(lambda: String, target: OverrideData, factors: IFactorCollection, private val script: CompiledScript) :
        ExpressionComputingUnit(lambda, target, factors, ComputeMode.Default) {
        override fun execute(scope: IComputingScope): Any? =
            script.eval(scope.getInternalVariable(ComputingScope.JsComputingContext_Index) as ScriptContext)
    }

    companion object {
        private val valueCall = Regex("""\b(v|value)\s*\(\s*(?:"([^"]*)"|'([^']*)')\s*\)""")
        private val identifier = Regex("""[A-Za-z_$][\w$]*""")
    }
}
