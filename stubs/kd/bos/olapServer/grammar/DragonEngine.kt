// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import java.util.TreeMap

import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.DragonSyntaxException
import kd.bos.olapServer.grammar.expr.ConstExpr
import kd.bos.olapServer.grammar.expr.FunctionExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IOpExpr
import kd.bos.olapServer.grammar.expr.OpExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer.grammar.expr.VariantExpr

/**
 * Parses formulas into IExpr trees. The grammar:
 *   expr    := term (('+' | '-') term)*
 *   term    := unary (('*' | '/') unary)*
 *   unary   := '-' unary | primary
 *   primary := number | 'string' | "string" | null | name '(' [expr (',' expr)*] ')'
 *            | name '[' text ']' | name | '[' text ']' | '(' expr ')'
 * Function names are those registered, matched ignoring case; a name followed by [text] refers to
 * another model. Missing values (null) count as nothing in + and -, and make * and / null.
 */
class DragonEngine {
    private val functions = TreeMap<String, DragonFunction>(String.CASE_INSENSITIVE_ORDER)

    fun register(fn: DragonFunction) {
        functions[fn.name] = fn
    }

    fun parse(expression: String): IExpr {
        val parser = Parser(expression)
        val node = parser.parseExpr()
        parser.skipSpaces()
        if (parser.pos < expression.length) parser.fail("unexpected '" + expression[parser.pos] + "'")
        return node
    }

    private inner class Parser(private val text: String) {
        var pos = 0

        fun fail(message: String): Nothing = throw DragonSyntaxException("$message at $pos in: $text", pos)

        fun skipSpaces() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        private fun take(c: Char): Boolean {
            skipSpaces()
            if (pos < text.length && text[pos] == c) {
                pos++
                return true
            }
            return false
        }

        fun parseExpr(): IExpr {
            var left = parseTerm()
            while (true) {
                val op = if (take('+')) '+' else if (take('-')) '-' else return left
                left = OpExpr(op, arrayOf(left, parseTerm()))
            }
        }

        private fun parseTerm(): IExpr {
            var left = parseUnary()
            while (true) {
                val op = if (take('*')) '*' else if (take('/')) '/' else return left
                left = OpExpr(op, arrayOf(left, parseUnary()))
            }
        }

        private fun parseUnary(): IExpr {
            if (take('-')) return OpExpr('-', arrayOf(parseUnary()))
            return parsePrimary()
        }

        private fun parsePrimary(): IExpr {
            skipSpaces()
            if (pos >= text.length) fail("missing operand")
            val start = pos
            val c = text[pos]
            return when {
                c == '(' -> {
                    pos++
                    val node = parseExpr()
                    if (!take(')')) fail("missing ')'")
                    node
                }
                c == '[' -> RefExpr(readBracketed(), start)
                c == '"' || c == '\'' -> {
                    val end = text.indexOf(c, pos + 1)
                    if (end < 0) fail("unterminated string")
                    pos = end + 1
                    val value = text.substring(start + 1, end)
                    ConstExpr(value, "$c$value$c")
                }
                c.isDigit() || c == '.' -> {
                    while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
                    val number = text.substring(start, pos)
                    val value = number.toBigDecimalOrNull() ?: fail("bad number '$number'")
                    ConstExpr(value, number)
                }
                isNameChar(c) -> {
                    while (pos < text.length && isNameChar(text[pos])) pos++
                    val name = text.substring(start, pos)
                    when {
                        pos < text.length && text[pos] == '[' -> RefOtherExpr(name, readBracketed(), start)
                        take('(') -> parseCall(name, start)
                        name.equals("null", ignoreCase = true) -> ConstExpr(null, name)
                        else -> VariantExpr(name, start)
                    }
                }
                else -> fail("unexpected '$c'")
            }
        }

        private fun parseCall(name: String, start: Int): IExpr {
            val fn = functions[name] ?: fail("unknown function $name")
            val args = ArrayList<IExpr>()
            if (!take(')')) {
                do {
                    args.add(parseExpr())
                } while (take(','))
                if (!take(')')) fail("missing ')'")
            }
            val subExprs = args.toTypedArray()
            fn.checkSubExprsDataType(subExprs)
            return FunctionExpr(fn, subExprs, start)
        }

        /**
         * The text between '[' and its matching ']'; brackets inside must be balanced.
         */
        private fun readBracketed(): String {
            val start = pos + 1
            var depth = 0
            while (pos < text.length) {
                when (text[pos]) {
                    '[' -> depth++
                    ']' -> if (--depth == 0) {
                        pos++
                        return text.substring(start, pos - 1)
                    }
                }
                pos++
            }
            fail("missing ']'")
        }

        private fun isNameChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'
    }

    companion object {
        /**
         * Culture the host runs formulas in.
         */
        @Volatile
        var currentLocale: Locale = Locale.getDefault()

        fun getDragonEngineExceptionMsg(e: AbstractDragonException): String = e.message ?: e.javaClass.simpleName

        fun isConstant(e: IExpr): Boolean = e is ConstExpr

        fun isNull(e: IExpr): Boolean = e is ConstExpr && e.value == null

        fun isStringExpr(e: IExpr): Boolean = e is ConstExpr && e.value is String

        fun isNegative(op: IOpExpr): Boolean = op is OpExpr && op.subExprs.size == 1

        fun isOpPlus(op: IOpExpr): Boolean = op is OpExpr && op.op == '+' && op.subExprs.size == 2

        fun isOpMinus(op: IOpExpr): Boolean = op is OpExpr && op.op == '-' && op.subExprs.size == 2

        /**
         * Null and numeric zero are the default (empty) value.
         */
        fun isDefaultValue(v: Any?): Boolean = when (v) {
            null -> true
            is Long -> v == 0L
            is Int -> v == 0
            is BigDecimal -> v.signum() == 0
            is Number -> toDecimal(v).signum() == 0
            else -> false
        }

        /**
         * Numbers compare by value whatever their type or scale.
         */
        fun valueEquals(a: Any?, b: Any?): Boolean {
            if (a is Number && b is Number) return toDecimal(a).compareTo(toDecimal(b)) == 0
            return a == b
        }

        fun plus(v: Any?): Any? = v

        fun negate(v: Any?): Any? = when (v) {
            null -> null
            is Long -> if (v == Long.MIN_VALUE) toDecimal(v).negate() else -v
            is Int -> -v.toLong()
            is Double -> -v
            is Number -> toDecimal(v).negate()
            else -> throw notNumber(v)
        }

        /**
         * A null operand leaves the other as it is; two strings (or a string and a value) are joined.
         */
        fun add(a: Any?, b: Any?): Any? {
            if (a == null) return b
            if (b == null) return a
            if (a is String || b is String) return a.toString() + b.toString()
            if (isIntegral(a) && isIntegral(b)) {
                val x = (a as Number).toLong()
                val y = (b as Number).toLong()
                val r = x + y
                if (((x xor r) and (y xor r)) >= 0) return r
            }
            return number(a).add(number(b))
        }

        internal fun subtract(a: Any?, b: Any?): Any? = add(a, negate(b))

        internal fun multiply(a: Any?, b: Any?): Any? {
            if (a == null || b == null) return null
            if (isIntegral(a) && isIntegral(b)) {
                val x = (a as Number).toLong()
                val y = (b as Number).toLong()
                val hi = Math.multiplyHigh(x, y)
                val r = x * y
                if ((hi == 0L && r >= 0) || (hi == -1L && r < 0)) return r
            }
            return number(a).multiply(number(b))
        }

        internal fun divide(a: Any?, b: Any?): Any? {
            if (a == null || b == null) return null
            val divisor = number(b)
            if (divisor.signum() == 0) throw ArithmeticException("Division by zero")
            val dividend = number(a)
            return try {
                dividend.divide(divisor)
            } catch (e: ArithmeticException) {
                dividend.divide(divisor, MathContext.DECIMAL128)
            }
        }

        private fun isIntegral(v: Any): Boolean = v is Long || v is Int || v is Short || v is Byte

        private fun number(v: Any): BigDecimal = if (v is Number) toDecimal(v) else throw notNumber(v)

        private fun notNumber(v: Any): IllegalArgumentException = IllegalArgumentException("not a number: $v")

        private fun toDecimal(v: Number): BigDecimal = when (v) {
            is BigDecimal -> v
            is Long, is Int, is Short, is Byte -> BigDecimal.valueOf(v.toLong())
            is Double, is Float -> BigDecimal.valueOf(v.toDouble())
            else -> BigDecimal(v.toString())
        }
    }
}
