/*
 * Numeric helpers shared by formulas and JS lambdas. Most paths convert input to BigDecimal
 * through toDecimal or decimal. abs keeps Long, Int and Double in their own type.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.tools.Res

/**
 * The builtin functions of Dragon formulas and JS lambdas. null is the empty value.
 */
object ScriptBuiltin {
    /**
     * Long, Int and Double keep their type, while other Number types become BigDecimal. For
     * example, abs(-3L) returns 3L.
     */
    fun abs(v: Any?): Any? = when (v) {
        null -> null
        is Long -> Math.abs(v)
        is Int -> Math.abs(v)
        is Double -> Math.abs(v)
        is Number -> toDecimal(v).abs()
        else -> throw Res.getRuntimeException(Res.ScriptBuiltException_3, "abs", 1, "number")
    }

    /**
     * null becomes zero, and strings are trimmed before parsing, so " 1.50 " gives 1.50.
     * Unparsable strings and non-numeric types fail.
     */
    fun decimal(v: Any?): BigDecimal = when (v) {
        null -> BigDecimal.ZERO
        is Number -> toDecimal(v)
        is String -> v.trim().toBigDecimalOrNull()
        else -> null
    } ?: throw Res.getRuntimeException(Res.ScriptBuiltException_3, "decimal", 1, "number")

    fun isEmpty(v: Any?): Boolean = v == null || v is String && v.isEmpty()

    /**
     * Rounding is HALF_UP; for example, round(2.345, 2) gives 2.35.
     */
    fun round(v: Any?, digits: Int): Any? = if (v == null) null else decimal(v).setScale(digits, RoundingMode.HALF_UP)

    /**
     * left / right, or valueOnRightIsZero when right is empty or zero.
     */
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        // The fallback is returned before left is checked, so div(null, 0, x) returns x.
        if (DragonEngine.isDefaultValue(right)) return valueOnRightIsZero
        if (left == null) return null
        val l = decimal(left)
        val r = decimal(right)
        // Exact division is tried first. A non-terminating quotient such as 1/3 throws, and the
        // division is retried at DECIMAL128 precision (34 digits).
        return try {
            l.divide(r)
        } catch (e: ArithmeticException) {
            l.divide(r, MathContext.DECIMAL128)
        }
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        if (DragonEngine.isDefaultValue(right)) return valueOnRightIsZero
        if (left == null) return null
        // For example, div(1, 3, x, 2) gives 0.33.
        return decimal(left).divide(decimal(right), digits, RoundingMode.HALF_UP)
    }

    /**
     * BigDecimal.valueOf(double) goes through the double's string form, so 0.1 becomes 0.1 rather
     * than its binary expansion.
     */
    private fun toDecimal(v: Number): BigDecimal = when (v) {
        is BigDecimal -> v
        is Long, is Int, is Short, is Byte -> BigDecimal.valueOf(v.toLong())
        is Double, is Float -> BigDecimal.valueOf(v.toDouble())
        else -> BigDecimal(v.toString())
    }
}
